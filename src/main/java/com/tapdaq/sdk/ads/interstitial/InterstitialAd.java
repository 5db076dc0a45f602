/*
 * Passes its settings to Ad and shows itself through ShowInterstitialRunnable. show may be called
 * from any thread.
 */
package com.tapdaq.sdk.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.analytics.TDStatsManager;

/**
 * An interstitial advert, shown in an InterstitialDialog on the main thread.
 */
public class InterstitialAd extends Ad {

    public InterstitialAd(String applicationId,
                          String subscriptionId,
                          String targetingId,
                          String storeId,
                          String customUrl,
                          boolean isBlockingIfAlreadyInstalled,
                          Integer frequencyCap,
                          Integer frequencyCapDurationInDays,
                          String[] placementTags) {
        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled,
                frequencyCap, frequencyCapDurationInDays, placementTags);
    }

    public void show(Context context, TDStatsManager statsManager) {
        Runnable runnable = new ShowInterstitialRunnable(this, context, statsManager, this);
        // On the main thread, the runnable runs before show returns. From any other thread it is
        // posted and runs later, after show has returned, because Android views may only be
        // touched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Makes a new dialog on every call; nothing is cached.
     */
    InterstitialDialog createDialog(Context context, TDStatsManager statsManager, InterstitialAd ad) {
        return new InterstitialDialog(context, statsManager, ad);
    }
}
