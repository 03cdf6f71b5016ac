/*
 * Holds an HTTP status code and body text, with an optional Location header that is set only for
 * cached requests. RequestTask uses code 0 for a request that failed or was not sent.
 */
package com.eltenix.core.net;

import com.eltenix.core.utils.log.Logger;

public class Response {
	public static final String TAG = "e";
	
	private int code;
	private String body;
	private String location;

	public Response(int code, String body) {
		this.code = code;
		this.body = body;
		
		Logger.debug("ElteNix", "Request send. Code: " + code);
	}

	public int getCode() {
		return code;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "Code: " + code + " Message: " + body;
	}
}
