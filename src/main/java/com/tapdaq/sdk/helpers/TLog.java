/*
 * Thin wrappers over android.util.Log that always pass TAG, so filtering by that tag shows all SDK
 * output.
 */
package com.tapdaq.sdk.helpers;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class TLog {

    private static final String TAG = "TAPDAQ";

    public static void debug(String message) {
        // String.valueOf turns a null message into the text "null", so every level always gets a
        // message to print.
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        // The throwable's toString becomes the message, and its stack trace follows.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
