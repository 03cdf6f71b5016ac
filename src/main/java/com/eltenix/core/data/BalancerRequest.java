/*
 * Builds the JSON body that the balancer request sends: SDK version, platform, OS release, package
 * name, app version name, device id and the saved config version. Build() can be called any number
 * of times and reads the current values on each call.
 */
package com.eltenix.core.data;

import android.content.Context;
import android.os.Build;

import com.eltenix.core.Analytics;
import com.eltenix.core.utils.AppUtils;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the balancer request: what the balancer needs to pick the worker and the config.
 * configVersion is the version of the saved config, left out when none is saved.
 */
public class BalancerRequest {
	private final Context context;
	private final String configVersion;

	public BalancerRequest(Context context, String configVersion) {
		this.context = context;
		this.configVersion = configVersion;
	}

	public JSONObject build() {
		JSONObject json = new JSONObject();
		try {
			// The same version string that Analytics.getSdkVersion returns.
			json.put("sdkVersion", Analytics.getSdkVersion());
			json.put("platform", "android");
			json.put("osVersion", Build.VERSION.RELEASE);
			json.put("bundleId", context.getPackageName());
			json.put("appVersion", AppUtils.getVersionName(context));
			// DeviceUtils supplies the device id.
			json.put("deviceId", DeviceUtils.getDeviceId(context));
			// org.json's put with a null value leaves the key out.
			json.put("configVersion", configVersion);
		} catch (JSONException e) {
			// On a JSONException the error is logged and the fields put so far are returned.
			Logger.error("ElteNix", "", e);
		}
		return json;
	}
}
