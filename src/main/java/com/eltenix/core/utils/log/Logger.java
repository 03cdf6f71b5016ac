/*
 * Thin static wrappers over android.util.Log at debug, info, warn and error level, each taking a
 * tag and a message and some also a throwable.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The SDK's log lines, written to android.util.Log. A null message, such as a missing exception
 * message, is logged as "null".
 */
public final class Logger {

    public static void debug(String tag, String message) {
        // String.valueOf is needed because Log throws a NullPointerException for a null message
        // instead of logging it.
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable error) {
        // Log appends the throwable's stack trace after the message.
        Log.d(tag, String.valueOf(message), error);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
