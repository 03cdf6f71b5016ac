/*
 * Base of every metric: a display name, a short code and a map of params that toJson writes. The
 * constructor stamps a "timestamp" param. Subclasses add their params through addParam, and
 * aggregates override toJson to write their own shape. The immediate flag is false unless a
 * subclass calls markReady.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked metric: a name, the short code that the worker, the excludes and the queues know it
 * by ("tr", "ce", "al", ...), and its params. Every event carries the time it was made as its
 * "timestamp" param.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String key;
	/**
	 * Keyed by param name; a second addParam with the same key replaces the first value.
	 */
	private final HashMap<String, Object> params = new HashMap<>();
	/**
	 * Stays false unless a subclass calls markReady; nothing here resets it.
	 */
	private boolean immediate;

	/**
	 * For subclasses that set no name or code here.
	 */
	protected Event() {
		this(null, null);
	}

	public Event(String name, String key) {
		this.name = name;
		this.key = key;
		// Put directly: the aggregates override addParam and are not built yet here.
		params.put("timestamp", DeviceUtils.getUnixTime());
	}

	public String getKey() {
		return key;
	}

	public void addParam(String key, Object value) {
		params.put(key, value);
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	/**
	 * A ready event is sent at once instead of waiting for the batch.
	 */
	protected void markReady() {
		immediate = true;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// wrap turns collections, maps and arrays into their JSON forms, so an
				// "inProgress" list becomes a JSON array. The name is never written; only the
				// params are.
				json.put(param.getKey(), JSONObject.wrap(param.getValue()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
