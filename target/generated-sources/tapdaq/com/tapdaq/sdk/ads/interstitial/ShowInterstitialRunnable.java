package com.tapdaq.sdk.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.analytics.TDStatsManager;

/**
 * Builds the dialog and sends its impression stats. It then shows the dialog only when the context
 * is an Activity that has window focus.
 */
class ShowInterstitialRunnable implements Runnable {

    final Context context;
    final TDStatsManager statsManager;
    final InterstitialAd ad;
    final InterstitialAd ownerAd;

    ShowInterstitialRunnable (InterstitialAd ownerAd, Context context, TDStatsManager statsManager, InterstitialAd ad) {
        this.ownerAd = ownerAd;
        this.context = context;
        this.statsManager = statsManager;
        this.ad = ad;
    }

    @Override
    public void run() {
        InterstitialDialog dialog = ownerAd.createDialog(context, statsManager, ad);
        statsManager.sendStats(dialog.getImpressionData(), context);

        if (context instanceof Activity) {
            if (((Activity) context).hasWindowFocus()) {
                dialog.show();
            }
        }

        // The display callback fires, and the impression is already sent, even when the dialog was
        // not shown.
        Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
    }
}
