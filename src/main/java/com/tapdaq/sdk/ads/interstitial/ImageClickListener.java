/*
 * Handles a click on the ad image. It closes the dialog, which fires the close callback, reports
 * the click callback, opens the ad's click destination if one resolves, and then sends click
 * stats.
 */
package com.tapdaq.sdk.ads.interstitial;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.analytics.TDStatsManager;

class ImageClickListener implements View.OnClickListener {
    final Context context;
    final TDStatsManager statsManager;
    final InterstitialDialog dialog;

    ImageClickListener(InterstitialDialog dialog, Context context, TDStatsManager statsManager) {
        this.dialog = dialog;
        this.context = context;
        this.statsManager = statsManager;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Tapdaq.tapdaq().callbacks().didClickInterstitial();
        Intent intent = dialog.ad.getClickIntent(context);
        // The intent is null when neither the custom URL nor the store page resolves. Click stats
        // are still sent in that case.
        if (intent != null) {
            context.startActivity(intent);
        }
        dialog.sendClickStats(context, statsManager);
    }
}
