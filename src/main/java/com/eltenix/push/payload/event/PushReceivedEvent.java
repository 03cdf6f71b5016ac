/*
 * Metrics event with code "pr" reporting that a push arrived. It stores the push id as a
 * parameter, and its JSON adds the "timestamp" parameter next to that id.
 */
package com.eltenix.push.payload.event;

import com.eltenix.core.data.metrics.Event;

import org.json.JSONException;
import org.json.JSONObject;

/** The event reporting a received push.*/
public final class PushReceivedEvent extends Event {
	public PushReceivedEvent(int pushId) {
		super("Push Received", "pr");
		addParam("pushId", pushId);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("pushId", getParam("pushId"));
			json.put("timestamp", getParam("timestamp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
