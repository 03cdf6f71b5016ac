/*
 * Base for metrics that absorb later instances of the same code instead of being queued one by
 * one. Subclasses define merge and size, and write their entries with addAttributes.
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Event;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric whose later instances are merged into the first one of the same code until it is sent.
 * Its size is the number of entries it holds.
 */
public abstract class AggregatedMetric<T> extends Event {
	private static final long serialVersionUID = 1L;

	public AggregatedMetric(String name, String key) {
		super(name, key);
	}

	/**
	 * Returns whether the other instance was taken in.
	 */
	public abstract boolean merge(T other);

	public abstract int size();

	/**
	 * Writes each attribute into the entry's JSON beside its own fields.
	 */
	protected void addAttributes(JSONObject json, Map<String, Object> attributes) throws JSONException {
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			// wrap converts maps and collections to JSON objects and arrays.
			json.put(attribute.getKey(), JSONObject.wrap(attribute.getValue()));
		}
	}
}
