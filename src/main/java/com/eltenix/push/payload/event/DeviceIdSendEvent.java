/*
 * Metrics event with code "pt" reporting the push token. The token is stored as the "token"
 * parameter, and it is the only field in the event's JSON.
 */
package com.eltenix.push.payload.event;

import com.eltenix.core.data.metrics.Event;

import org.json.JSONException;
import org.json.JSONObject;

/** The event reporting the push token. */
public final class DeviceIdSendEvent extends Event{

	private static final long serialVersionUID = 1L;

	public DeviceIdSendEvent(String token) {
		super("DeviceId Send","pt");
		addParam("token", token);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("token", getParam("token"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
