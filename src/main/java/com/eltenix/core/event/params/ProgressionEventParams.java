/*
 * Holds resource amounts earned and spent, plus a success flag, for a progression event. toJson
 * writes earned and spent as objects keyed by URL-encoded names, followed by a params object that
 * carries success.
 */
package com.eltenix.core.event.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.eltenix.core.utils.encoding.StringEncoder;

public class ProgressionEventParams implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	protected HashMap<String, Number> earned;
	protected HashMap<String, Number> spent;
	protected boolean success;

	public ProgressionEventParams() {
		super();
		earned = new HashMap<String, Number>();
		spent = new HashMap<String, Number>();
	}
	
	/**
	 * Copies the other instance's entries in. A key present in both takes the other's number, so
	 * {gold:5} merged with {gold:2} gives {gold:2}, not 7. Success is not changed here.
	 */
	public void merge(ProgressionEventParams params) {
		earned.putAll(params.earned);
		spent.putAll(params.spent);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A null or empty map is omitted entirely rather than written as an empty object.
			if (earned != null && earned.size() > 0) {
				JSONObject jEarned = new JSONObject();
				for (Map.Entry<String, Number> entry : earned.entrySet()) {
					jEarned.put(StringEncoder.urlEncode(entry.getKey(), "UTF-8"), entry.getValue());
				}
				json.put("earned", jEarned);
			}

			if (spent != null && spent.size() > 0) {
				JSONObject jSpent = new JSONObject();
				for (Map.Entry<String, Number> entry : spent.entrySet()) {
					jSpent.put(StringEncoder.urlEncode(entry.getKey(), "UTF-8"), entry.getValue());
				}
				json.put("spent", jSpent);
			}
			
			// Unless an encoding error aborts earlier, params is written even when success is
			// false, and LocationEventParams adds its fields into it.
			JSONObject params = new JSONObject();
			params.put("success", success);
			
			json.put("params", params);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Stores the caller's map itself, so later changes the caller makes to it show up in this
	 * object.
	 */
	public void setEarned(HashMap<String, Number> earned) {
		this.earned = earned;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setSpent(HashMap<String, Number> spent) {
		this.spent = spent;
	}

	@Override
	public String toString() {
		return "ProgressionEventParams{" +
				"earned=" + earned +
				", spent=" + spent +
				'}';
	}
}
