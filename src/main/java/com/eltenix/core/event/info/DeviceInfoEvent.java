/*
 * Builds a "Device Info" event (code "di") from display, OS, hardware and identifier values for
 * the device. The advertising id and the limit-ad-tracking flag are added from a DeviceUtils
 * callback. addDeviceInfo adds the remaining values directly in the constructor.
 */
package com.eltenix.core.event.info;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.identity.providers.OdinProvider;
import com.eltenix.core.utils.DeviceInfoCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.PhoneUtils;

public final class DeviceInfoEvent extends Event {
	private static final long serialVersionUID = 3L;

	public DeviceInfoEvent(final Context context) {
		super("Device Info", "di");

		DeviceUtils.requestAdvertisingId(context, new DeviceInfoCallback() {
			@Override
			public void onAdvertisingIdReceived(String aid, boolean isLimitAdTrackingEnabled) {
				// A null or empty id is left out, but the tracking flag is added every time the
				// callback runs.
				if (aid != null && !aid.equals("")) {
					DeviceInfoEvent.this.addParam("advertisingId", aid);
				}
				DeviceInfoEvent.this.addParam("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled);
			}
		});

		addDeviceInfo(context);
	}

	private void addDeviceInfo(Context context) {
		String serialId = DeviceUtils.getSerial();
		if (serialId != null) {
			addParam("serialId", serialId);
		}

		addParam("deviceVersion", Build.VERSION.RELEASE);
		Point size = DeviceUtils.getScreenSize(context);
		// Written as x then y joined by "x", for example a point of (1080, 1920) gives
		// "1080x1920".
		addParam("screenResolution", size.x + "x" + size.y);
		addParam("screenDpi", DeviceUtils.getDpi(context));
		
		addParam("inch", DeviceUtils.getScreenDiagonalInches(context));
		addParam("deviceOS", "Android");

		// Any exception from the MAC lookup skips only macWifi, so the remaining parameters are
		// still added. This includes a null result reaching equals.
		try {
			String mac = PhoneUtils.getWifiMac(context);
			if (!mac.equals("")) {
				addParam("macWifi", mac);
			}
		} catch (Exception e) {

		}

		String imei = PhoneUtils.getImei(context);

		if (imei != null && !imei.equals("")) {
			addParam("imei", imei);
		}

		addParam("androidId", DeviceUtils.getAndroidId(context));
		addParam("odin", OdinProvider.getOdin(context));
		addParam("d2dUdid", DeviceUtils.getDeviceId(context));

		addParam("manufacturer", DeviceUtils.getManufacturer());
		addParam("model", DeviceUtils.getModel());

		addParam("timeZoneOffset", DeviceUtils.getTimezoneOffsetSeconds());
	}
}
