/*
 * Callback that receives a ServerConfig through its onResult method.
 */
package com.eltenix.core.net;

import com.eltenix.core.logic.ServerConfig;

public interface ResultListener {
	public abstract void onResult(ServerConfig config);
}
