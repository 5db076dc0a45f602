package com.tapdaq.sdk.queues;

import android.content.Context;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.TDStatsManager;

/**
 * Decides per ad whether it may be cached or shown, using impressions counted since the last
 * expiry.
 */
class AdFrequencyPolicy {

    public boolean isNotFrequencyCapped(Context context,
                                        TapdaqConfig config,
                                        Ad ad,
                                        TDStatsManager statsManager,
                                        AdSettings adSettings) {

        return !isFrequencyCapped(context, config, ad, statsManager, adSettings);
    }

    /**
     * Ads that track their own displays are checked against the ad settings,
     * all others against the configured frequency cap.
     */
    public boolean isFrequencyCapped(Context context,
                                     TapdaqConfig config,
                                     Ad ad,
                                     TDStatsManager statsManager,
                                     AdSettings adSettings) {
        // Display-tracking ads use their own cap from AdSettings. The config cap and the stats
        // manager are not consulted for them.
        if (ad.isTrackingDisplays()) {
            return adSettings.hasReachedFrequencyCap(context, ad);
        } else {
            return hasReachedFrequencyCap(context, config, ad, statsManager);
        }
    }

    /**
     * Checks if the display limit of an {@link Ad} has been reached,
     * i.e. if it has been shown at least
     * {@link TapdaqConfig#getDefaultFrequencyPreference()} times
     * since the last expiry.
     *
     * @param context      The application context.
     * @param config       Tapdaq configuration.
     * @param ad           The {@link Ad} to check.
     * @param statsManager Stats engine.
     * @return True if the {@link Ad} has reached or exceeded the
     * display limit. False if the ad can still be displayed.
     */
    public boolean hasReachedDisplayLimit(Context context,
                                          TapdaqConfig config,
                                          Ad ad,
                                          TDStatsManager statsManager) {

        Creative creative = ad.getCreative();
        int allowedNumOfDisplays = config.getDefaultFrequencyPreference();
        int impressionsSinceLastExpiry
                = statsManager.getNumberOfImpressionsSinceLastExpiry(
                context, config, creative.getCreativeId());

        // Reaching the limit counts. With a preference of 3, the third impression already makes
        // this true.
        return impressionsSinceLastExpiry >= allowedNumOfDisplays;
    }

    /**
     * Checks if an {@link Ad} has been shown at least
     * {@link TapdaqConfig#getFrequencyCap()} times since the last expiry.
     * A frequency cap of zero or less disables the check.
     *
     * @param context      The application context.
     * @param config       Tapdaq configuration.
     * @param ad           The {@link Ad} to assess.
     * @param statsManager Stats engine.
     * @return True if the frequency cap has been reached. False if the ad can be
     * shown again.
     */
    private boolean hasReachedFrequencyCap(Context context,
                                           TapdaqConfig config,
                                           Ad ad,
                                           TDStatsManager statsManager) {

        // The configured cap is compared with the impression count since the last expiry. A cap of
        // 2 with 2 impressions returns true. A cap of 0 or below never caps.
        int frequencyCap = config.getFrequencyCap();

        if (frequencyCap > 0) {
            String creativeId = ad.getCreative().getCreativeId();
            int displaysSinceExpiry
                    = statsManager.getNumberOfImpressionsSinceLastExpiry(context, config, creativeId);

            if (displaysSinceExpiry >= frequencyCap) {
                return true;
            }
        }

        return false;
    }
}
