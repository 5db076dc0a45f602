/*
 * Shows a loaded cross-promo interstitial. It sends an ad request stat, wires up the listener
 * through TDAd.show, starts the screen with the ad and tag as extras, and records the display for
 * frequency capping. The video screen is chosen only when the ad has a video URL and
 * TMVideoInterstitialActivity is available; otherwise the static screen opens.
 */
package com.tapdaq.adapters.tapdaq.ads;

import android.app.Activity;
import android.content.Intent;

import com.tapdaq.adapters.tapdaq.TDAdService;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMVideoInterstitialActivity;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.ads.TMAd;

/**
 * A cross-promo interstitial whose creative is cached: show() opens TMInterstitialActivity, as
 * ads.TDAdService does for the placement, or TMVideoInterstitialActivity for an advert that took
 * TDAdService's video path, and counts the display toward the frequency cap.
 */
public class TDAdInterstitial extends TDAd {

    private final String mTag;

    public TDAdInterstitial(TMAd ad, String tag) {
        super(ad);
        mTag = tag;
    }

    @Override
    public void show(Activity activity, TMAdListenerBase listener) {
        // The stat is sent under ad type 1's name and this tag before anything is shown.
        new TMStatsManager(activity).sendAdRequest(activity, mAd, null, TMAdType.getString(1), mTag);
        super.show(activity, listener);
        boolean video = mAd.getVideoUrl() != null && TDAdService.isActivityAvailable(activity, TMVideoInterstitialActivity.class);
        Intent intent = new Intent(activity, video ? TMVideoInterstitialActivity.class : TMInterstitialActivity.class);
        // The ad is passed as its toString() text under "Ad", and the tag under "Tag".
        intent.putExtra("Ad", mAd.toString());
        intent.putExtra("Tag", mTag);
        activity.startActivity(intent);
        new TMFrequencyTracker(activity).addDisplay(mAd);
    }
}
