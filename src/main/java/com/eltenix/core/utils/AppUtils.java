/*
 * Reads the app's own version and installer from the package manager and turns every failed lookup
 * into 0 or null instead of an exception. The two version getters share one private package
 * lookup.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The application's version and installer, as the package manager reports them.
 */
public final class AppUtils {

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 is returned when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	/**
	 * The package of the store that installed the app; null when unknown.
	 */
	public static String getInstallationSource(Context context) {
		try {
			// Any exception, not only a missing package, ends in null, so callers must accept
			// null.
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			return null;
		}
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks only for the basic package info, which already holds versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package was not found; the version getters map this null to 0 or null.
			return null;
		}
	}
}
