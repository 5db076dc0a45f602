/*
 * Handles a failed ad load in one of two ways. If the listener opts out of auto retry, it reports
 * the failure to that listener. Otherwise it records the failure against the network and asks
 * TMService to load the same ad type again with the same placement, shared id and listener. Both
 * paths post their work to the activity's main looper, so the callback or retry runs on that
 * thread after this method returns.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.os.Handler;

import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.adnetworks.TMServiceQueue;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;

public class TMServiceErrorHandler
{
    /**
     * Convenience overload for callers without a shared id; passes "" on.
     */
    public static void ServiceError(final Activity activity, final String networkName, final int adtype, final String placement, final TMAdError error, final TMAdListenerBase listener)
    {
        ServiceError(activity, "", networkName, adtype, placement, error, listener);
    }
    public static void ServiceError(final Activity activity, final String shared_id, final String networkName, final int adtype, final String placement, final TMAdError error, final TMAdListenerBase listener)
    {
        // Only a TMAdListener whose shouldAutoRetry returns false stops the retry. Listeners of
        // any other type, and a null listener, go to the retry path.
        if (listener instanceof TMAdListener)
        {
            TMAdListener adListener = (TMAdListener)listener;
            if (!adListener.shouldAutoRetry())
            {
                new Handler(activity.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        TMListenerHandler.DidFailToLoad(listener, error);
                    }
                });
                return;
            }
        }

        // Called synchronously before the retry is posted, so whatever it records about this
        // network and ad type is in place when the retry runs.
        TMServiceQueue.ServiceError(activity, networkName, adtype);

        // Retry the load with the next network for this ad type
        new Handler(activity.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                // An ad type other than 1, 2 or 3 matches no case, so nothing is retried and no
                // failure callback is made.
                switch (adtype)
                {
                    case 1:
                        TMService.getInstance().loadInterstitial(activity, shared_id, placement, listener);
                        break;

                    case 2:
                        TMService.getInstance().loadVideoInterstitial(activity, shared_id, placement, listener);
                        break;

                    case 3:
                        TMService.getInstance().loadRewardedVideoInterstitial(activity, shared_id, placement, listener);
                        break;
                }

            }
        });
    }
}
