/*
 * Single-method callback that delivers the resolved current and previous ids.
 */
package com.eltenix.core.utils;

/**
 * Receives the ids that DeviceUtils.resolveDeviceIds reports: the id to send and the previous one.
 */
public interface IdResultCallback {
	void onIdsResolved(String id, String previousId);
}
