/*
 * One helper that hands out view ids for views built in code.
 */
package com.tapdaq.sdk.helpers;

import android.view.View;

/**
 * Helpers for the views the SDK builds in code.
 */
public class Utils {

    /**
     * An id that no other generated view has.
     */
    public static int generateViewId() {
        // Delegates to the platform, whose generated ids never collide with the ids aapt makes for
        // resources.
        return View.generateViewId();
    }
}
