/*
 * Decides, from this process's importance as the activity manager reports it, whether the SDK
 * should start paused.
 */
package com.eltenix.core.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class ContextChecker {

	/**
	 * True when the app's process is not in the foreground, so the SDK starts paused.
	 */
	public static boolean shouldPause(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// getMyMemoryState fills the passed object with this process's state; the context argument
		// is not used.
		ActivityManager.getMyMemoryState(info);
		// Any importance other than foreground counts as background here.
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
