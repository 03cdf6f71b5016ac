/*
 * Stores the push registration id in the app's private shared preferences, together with the app
 * versionCode it was saved under. getRegistrationId returns the empty string when no id is stored
 * or when the stored versionCode differs from the current one, so an id saved before an app update
 * is not returned.
 */
package com.eltenix.push.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RegistrationStore {
    public static final String TAG = "c";

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        // A null id or context leaves the stored values unchanged.
        if (registrationId == null || context == null) {
            return;
        }
        final SharedPreferences prefs = getPrefs(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId.trim());
        editor.putInt("appVersion", appVersion);
        // apply writes to disk asynchronously, while the in-memory preferences see the change at
        // once.
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is turned into an unchecked RuntimeException.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
