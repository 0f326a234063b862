/*
 * Thin wrappers over android.util.Log that turn null messages into the text "null".
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.util.Log;

/**
 * SDK logging over {@link Log}
 */
public class Logger {

    /**
     * Used only for stack traces. The other methods take their tag from the caller.
     */
    private static final String TAG = "BeaconPlusSDK";

    private Logger() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * An exception may have no message, so it is logged as "null" with the stack trace attached.
     */
    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
