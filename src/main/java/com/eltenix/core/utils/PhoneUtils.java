/*
 * Reads device network and telephony values through the system services. Every getter catches all
 * exceptions, so a missing service, a refused permission or a value that cannot be parsed falls
 * back to "" or 0 instead of failing the caller.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Network and phone details. Each gives "" (or 0) when the device or a missing permission does not
 * tell it.
 */
public final class PhoneUtils {

	public static String getWifiMac(Context context) {
		try {
			// The Wi-Fi service is taken from the application context, as Android requires, so no
			// activity is kept by it.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImei(Context context) {
		try {
			// Without the phone-state permission getDeviceId throws a SecurityException, which the
			// catch turns into "".
			String imei = telephony(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getCarrierName(Context context) {
		try {
			String name = telephony(context).getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The MCC and MNC as one number, "25001" gives 25001.
	 */
	public static int getNetworkOperator(Context context) {
		try {
			// An empty or non-numeric operator string throws NumberFormatException and gives 0;
			// leading zeros are lost, so "00101" gives 101.
			return Integer.parseInt(telephony(context).getNetworkOperator());
		} catch (Exception e) {
			return 0;
		}
	}

	private static TelephonyManager telephony(Context context) {
		// A null service makes the caller's next call throw, which each getter's catch turns into
		// its fallback.
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
