/*
 * Log an error under tag TAPDAQ, built with String.format, and return false when a value is null
 * or a condition is false; otherwise return true without logging.
 */
package com.tapdaq.sdk;

import android.util.Log;

class ValidationLog {
    public static boolean notNull(Object object, String message, Object... arguments) {
        if (object == null) {
            Log.e("TAPDAQ", String.format(message, arguments));
            return false;
        }
        return true;
    }

    public static boolean isTrue(boolean isTrue, String message, Object... arguments) {
        if (!isTrue) {
            Log.e("TAPDAQ", String.format(message, arguments));
            return false;
        }
        return true;
    }
}
