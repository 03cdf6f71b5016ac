/*
 * Accumulates currency accruals keyed by currency name, each name holding a list of AccrualEntry
 * objects that record an amount, a time bucket and a repeat count. A new instance starts with one
 * entry for one currency. merge folds another instance's entries in, turning repeats into higher
 * counts, and toJson and size read the combined map. The merged-in instance shares entry objects
 * with this one, so later merges can change counts it also holds.
 */
package com.eltenix.core.accrual.currency;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrual extends AggregatedMetric<CurrencyAccrual> {

    private static final long serialVersionUID = 5L;

    private HashMap<String, CopyOnWriteArrayList<AccrualEntry>> entries;

    public CurrencyAccrual() {
        super("Currency Accrual", "ca");
    }

    public CurrencyAccrual(float amount, String currencyName) {
        super("Currency Accrual", "ca");
        entries = new HashMap<>();
        entries.put(currencyName, new CopyOnWriteArrayList<AccrualEntry>());
        entries.get(currencyName).add(new AccrualEntry(amount));
    }

    @Override
    public boolean merge(CurrencyAccrual other) {
        if (other != null) {

            Iterator<Map.Entry<String, CopyOnWriteArrayList<AccrualEntry>>> entrySetIterator = other.entries.entrySet().iterator();

            while (entrySetIterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<AccrualEntry>> pair = entrySetIterator.next();

                String currencyName = pair.getKey();

                // A currency not yet seen gets a new list holding other's entry objects
                // themselves, not copies, so later increments on them also show in other.
                if (entries.get(currencyName) == null) {

                    entries.put(currencyName, new CopyOnWriteArrayList<AccrualEntry>());
                    entries.get(currencyName).addAll(pair.getValue());

                } else {

                    for (AccrualEntry entry : pair.getValue()) {
                        boolean isFound = false;

                        // entries with the same amount and time bucket are counted instead of added
                        for (AccrualEntry resultEntry : entries.get(currencyName)) {

                            // A repeat needs exact float equality of amounts plus the same time
                            // bucket. Example: this holds (5.0, 600, count 1) and other holds
                            // (5.0, 600, count 2) and (3.0, 600, count 1); the first becomes count
                            // 3 and the second is appended.
                            if (resultEntry.getAmount() == entry.getAmount() && resultEntry.getTimestamp() == entry.getTimestamp()) {
                                resultEntry.increment(entry.getCount());
                                isFound = true;
                                break;
                            }

                        }

                        if (!isFound) {
                            entries.get(currencyName).add(entry);
                        }

                    }

                }

            }


        }

        // Returns false whether or not entries were merged; a null other leaves this instance
        // unchanged.
        return false;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (Map.Entry<String, CopyOnWriteArrayList<AccrualEntry>> entry : entries.entrySet()) {

                JSONObject object = new JSONObject();
                JSONArray entriesArray = new JSONArray();

                object.put("name", StringEncoder.urlEncode(entry.getKey(), "UTF-8"));

                for (AccrualEntry accrualEntry : entry.getValue()) {
                    JSONObject event = new JSONObject();
                    // amount is written as the entry amount times its count, so the count-3 entry
                    // of 5.0 above comes out as amount 15.0 with count 3.
                    event.put("amount", accrualEntry.getAmount() * accrualEntry.getCount()).put("timestamp", accrualEntry.getTimestamp()).put("count", accrualEntry.getCount());
                    entriesArray.put(event);
                }

                object.put("entries", entriesArray);

                array.put(object);
            }

            json.put("entries", array);
        } catch (Exception e) {
            // Any failure, including from the URL encoding of a name, is only printed and the
            // partly built object is returned, lacking "entries" if it happened before that key
            // was put.
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int size() {
        // Counts entry objects across all currencies, not the sum of their counts, so a merged
        // repeat leaves the size unchanged.
        int size = 0;
        for (Map.Entry<String, CopyOnWriteArrayList<AccrualEntry>> entry : entries.entrySet()) {
            size += entry.getValue().size();
        }

        return size;
    }

}
