/*
 * Callback that receives the Response of a RequestTask, which can be null.
 */
package com.eltenix.core.net;

public interface ResponseListener {
	
	public abstract void onResponse(Response response);

}
