/*
 * Profile changes as one aggregated "pl" metric that holds a map of field to value.
 */
package com.eltenix.core.data.metrics.aggregated.profile;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The changed fields of the user's profile; a later change of a field replaces the earlier one.
 */
public final class Payload extends AggregatedMetric<Payload> {
	private static final long serialVersionUID = 1L;

	/**
	 * The caller's map itself is kept, so merges also change that map.
	 */
	private HashMap<String, Object> values;

	public Payload(HashMap<String, Object> values) {
		super("Payload", "pl");
		this.values = values;
	}

	@Override
	public boolean merge(Payload other) {
		// A null other changes nothing and returns false.
		if (other == null) {
			return false;
		}
		// The other's values win: {level:3} merged with {level:4, age:30} gives {level:4, age:30}.
		values.putAll(other.values);
		return true;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Only the profile fields are written; the inherited timestamp param is not.
			addAttributes(json, values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
