/*
 * One-method listener that is handed the parsed JSON of a worker's answer.
 */
package com.eltenix.core.utils.network;

import org.json.JSONObject;

/**
 * Receives a JSON answer of the ElteNix worker.
 */
public interface JsonCallback {
	void onResponse(JSONObject response);
}
