/*
 * Aggregated real-payment metric that groups payment entries by account id. Each instance starts
 * with one entry tagged with the current session id. merge appends another instance's lists into
 * this one, and addParam stamps a key on every held entry. size counts entries across all
 * accounts, and toJson writes one object per account containing its payments.
 */
package com.eltenix.core.event.payment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.encoding.StringEncoder;

public final class RealPaymentEventParams extends AggregatedMetric<RealPaymentEventParams> {
	private static final long serialVersionUID = 1L;
	
	private HashMap<String, CopyOnWriteArrayList<RealPaymentEntry>> entries;
	
	public RealPaymentEventParams(String accountId, String orderId, float price, String currencyCode) {
		super("Real payment", "rp");
		RealPaymentEntry entry = new RealPaymentEntry(orderId, price, currencyCode);
		// The session id is read when the metric is created, so each entry keeps the session it
		// was made in even after merging.
		entry.putParam("sessionId", SdkController.getInstance().getStorage().getOrCreateDataStorage().getSessionId());
		entries = new HashMap<String, CopyOnWriteArrayList<RealPaymentEntry>>();
		entries.put(accountId, new CopyOnWriteArrayList<RealPaymentEntry>());
		entries.get(accountId).add(entry);
	}
	
	@Override
	public boolean merge(RealPaymentEventParams params) {
		if (params != null) {
			for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentEntry>> entry : params.entries.entrySet()) {
				String accountId = entry.getKey();
				// An account not seen before gets a new list. An existing list is appended to, so
				// merging {a:[p1]} into {a:[p0]} gives a:[p0, p1].
				if (entries.get(accountId) == null) {
					entries.put(accountId, new CopyOnWriteArrayList<RealPaymentEntry>());
				}
				entries.get(accountId).addAll(entry.getValue());
			}
		}
		// Returns false in every case, even after entries were added.
		return false;
	}
	
	@Override
	public void addParam(String key, Object value) {
		// Only entries present at the time get the key; entries merged in afterwards do not.
		for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentEntry>> entry : entries.entrySet()) {
			List<RealPaymentEntry> list = entry.getValue();
			for (RealPaymentEntry e : list) {
				e.putParam(key, value);
			}
		}
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray jEntries = new JSONArray();
			for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentEntry>> entry : entries.entrySet()) {
				JSONObject jEntry = new JSONObject();
				// Only the account id is encoded here. orderId and currencyCode were already
				// encoded when each entry was built.
				jEntry.put("name", StringEncoder.urlEncode(entry.getKey(), "UTF-8"));
				JSONArray jInnerEntries = new JSONArray();
				for (RealPaymentEntry payment : entry.getValue()) {
					JSONObject jPayment = new JSONObject();
					jPayment.put("orderId", payment.getOrderId());
					// Boxed, so the float is written as given (0.99) and not widened to a double (0.9900000095367432).
					jPayment.put("price", (Object) payment.getPrice());
					jPayment.put("currencyCode", payment.getCurrencyCode());
					jPayment.put("timestamp", payment.getTimestamp());
					// The entry's extra parameters are passed to the inherited addAttributes
					// together with jPayment.
					addAttributes(jPayment, payment.getParams());
					jInnerEntries.put(jPayment);
				}
				jEntry.put("entries", jInnerEntries);
				jEntries.put(jEntry);
			}
			json.put("entries", jEntries);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public int size() {
		int count = 0;
		for (CopyOnWriteArrayList<RealPaymentEntry> list : entries.values()) {
			count += list.size();
		}
		return count;
	}
}
