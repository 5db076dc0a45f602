package com.tapdaq.sdk.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.analytics.TDStatsManager;

/**
 * Builds the dialog. Only when the context is an Activity that has window focus does it send the
 * dialog's impression stats and show it.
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

        if (context instanceof Activity) {
            if (((Activity) context).hasWindowFocus()) {
                statsManager.sendStats(dialog.getImpressionData(), context);
                dialog.show();
                Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
                return;
            }
        }

        // A dialog that was not shown sends no impression and is reported as a failed display.
        Tapdaq.tapdaq().callbacks().didFailToDisplayInterstitial();
    }
}
