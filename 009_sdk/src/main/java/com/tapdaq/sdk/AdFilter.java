/*
 * Runs per-ad display and caching checks against the global config and today's impression count
 * for the ad's creative, plus the block check from Tapdaq.tapdaq().isBlocked. A developer cap of
 * zero or less turns the cap checks off. The default frequency preference is compared without such
 * a guard.
 */
package com.tapdaq.sdk;

import android.util.Log;

class AdFilter {

    /**
     * Example: with a cap of 3 and 3 impressions today, the ad is rejected and the cap expiry is
     * logged. Below the cap, the ad is accepted unless it is blocked.
     */
    public boolean accepts(Ad ad) {
        int frequencyCap = Tapdaq.tapdaq().config().getFrequencyCap();
        if (frequencyCap > 0) {
            Creative creative = ad.getCreative();
            if (Tapdaq.tapdaq().getNumberOfImpressionsToday(creative) >= frequencyCap) {
                Log.i("TAPDAQ", "Ad has reached frequency cap. Expires: " + Tapdaq.tapdaq().properties().getFrequencyCapExpiration().toGMTString());
                return false;
            }
        }
        return !idfaRestricted(ad);
    }

    public boolean hasReachDeveloperFrequencyCap(Ad ad) {
        int frequencyCap = Tapdaq.tapdaq().config().getFrequencyCap();
        if (frequencyCap > 0) {
            Creative creative = ad.getCreative();
            int numberOfImpressionsToday = Tapdaq.tapdaq().getNumberOfImpressionsToday(creative);
            if (numberOfImpressionsToday >= frequencyCap) {
                Log.i("TAPDAQ", "Ad has reached frequency cap. Expires: " + Tapdaq.tapdaq().properties().getFrequencyCapExpiration().toGMTString());
                return true;
            }
        }
        return false;
    }

    public boolean idfaRestricted(Ad ad) {
        return Tapdaq.tapdaq().isBlocked(ad);
    }

    /**
     * A preference of 0 counts every ad as having reached it, since 0 >= 0.
     */
    public boolean hasReachedDefaultFrequencyPreference(Ad ad) {
        Creative creative = ad.getCreative();
        int defaultFrequencyPreference = Tapdaq.tapdaq().config().getDefaultFrequencyPreference();
        return Tapdaq.tapdaq().getNumberOfImpressionsToday(creative) >= defaultFrequencyPreference;
    }
}
