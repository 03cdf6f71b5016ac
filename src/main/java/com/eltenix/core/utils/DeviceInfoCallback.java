/*
 * Callback through which the advertising id lookup delivers its result.
 */
package com.eltenix.core.utils;

/**
 * Receives the advertising id and the limit-ad-tracking flag; null and false when not available.
 */
public interface DeviceInfoCallback {
	void onAdvertisingIdReceived(String advertisingId, boolean limitAdTracking);
}
