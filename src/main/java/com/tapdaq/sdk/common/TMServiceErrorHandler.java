/*
 * Handles a failed ad load from a network service. When the listener is a TMAdListener that
 * declines auto-retry, it only reports the error. Otherwise it tells TMServiceQueue of the failure
 * and asks Tapdaq to load the same placement again with the same listener. Both the listener
 * callback and the reload request are posted to the activity's main looper rather than run on the
 * caller's thread.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.os.Handler;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TMServiceQueue;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

public class TMServiceErrorHandler {

    public static void ServiceError(final Activity activity, final String networkName,
                                    final int adtype, final String placement,
                                    final TMAdError error, final TMAdListenerBase listener) {

        // A null listener fails this instanceof test, so it takes the retry path.
        if(listener instanceof TMAdListener && !((TMAdListener)listener).shouldAutoRetry()){
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.didFailToLoad(error);
                }
            });
            return;
        }
        TMServiceQueue.ServiceError(activity, networkName, adtype);

        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 1: interstitial, 2: video, 3: rewarded video
                switch (adtype) {
                    case 1:
                        Tapdaq.getInstance().loadInterstitial(activity, placement, listener);
                        break;
                    case 2:
                        Tapdaq.getInstance().loadVideo(activity, placement, listener);
                        break;
                    case 3:
                        Tapdaq.getInstance().loadRewardedVideo(activity, placement, listener);
                        break;
                    // Any other adtype reloads nothing, though TMServiceQueue has already been
                    // told of the error.
                    default:
                        break;
                }
            }
        });

    }

}
