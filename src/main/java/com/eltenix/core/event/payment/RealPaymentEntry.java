/*
 * Represents one payment record. It holds the URL-encoded order id and currency code, the price, a
 * Unix timestamp taken at construction, and a map of extra parameters.
 */
package com.eltenix.core.event.payment;

import java.io.Serializable;
import java.util.HashMap;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.Logger;

public final class RealPaymentEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long timestamp;
	private String orderId;
	private float price;
	private String currencyCode;
	private HashMap<String, Object> params; 
	
	public RealPaymentEntry(String orderId, float price, String currencyCode) {
		// If encoding throws, the error is logged and every later field keeps its default. params
		// is then null, which is why putParam and getParams create the map lazily.
		try {
			this.orderId = StringEncoder.urlEncode(orderId, "UTF-8");
			this.price = price;
			this.currencyCode = StringEncoder.urlEncode(currencyCode, "UTF-8");
			this.timestamp = DeviceUtils.getUnixTime();
			params = new HashMap<String, Object>();
		} catch (Exception e) {
			Logger.error("ElteNix", "", e);
		}
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public void putParam(String key, Object value) {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(key, value);
	}
	
	public float getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Returns the live map, never null, so changes a caller makes to it alter this entry.
	 */
	public HashMap<String, Object> getParams() {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		return params;
	}
}
