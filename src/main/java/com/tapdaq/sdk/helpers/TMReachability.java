/*
 * One static check of whether any network is active, through ConnectivityManager, with no state
 * kept.
 */
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online.
 */
public class TMReachability {

    /**
     * True when the active network is connected (or connecting); needs ACCESS_NETWORK_STATE.
     */
    public static boolean IsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
