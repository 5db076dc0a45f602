/*
 * Promotion fields of an ad-stats record: advertiser, promotion and creative ids, a frequency
 * count and an ad size, added to the format and tag passed to the base class. One constructor
 * reads these values from a TMAd and a Context. The other constructor takes them as direct
 * arguments.
 */
package com.tapdaq.sdk.model.analytics.stats;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.model.analytics.TMAdSize;

public class TMStatsDataPromo extends TMStatsDataBase {

    private String advertiser_id;
    private String promotion_id;
    private String creative_id;
    /**
     * Boxed Integer, so it stays null when the ad or the context given to the first constructor is
     * null.
     */
    private Integer frequency_count;
    private TMAdSize ad_size;

    public TMStatsDataPromo(Context context, TMAd tdAd, TMAdSize adSize, String adFormat, String tag) {
        super(adFormat, tag);
        if(tdAd != null) {
            advertiser_id = tdAd.getAdvertiserId();
            promotion_id = tdAd.getPromotionId();
            creative_id = tdAd.getCreativeId();
            if(context != null) {
                // A new TMFrequencyTracker is built on the context for each record. This lookup is
                // skipped when the context is null.
                frequency_count = new TMFrequencyTracker(context).getFrequencyCount(tdAd);
            }
        }
        // A null size becomes 0 by 0, so ad_size is never null after either constructor.
        ad_size = adSize == null ? new TMAdSize(0, 0) : adSize;
    }

    public TMStatsDataPromo(String adVertiserId, String promoId, String creativeId, TMAdSize adSize, String adFormat, String tag, int frequencyCount) {
        super(adFormat, tag);
        advertiser_id = adVertiserId;
        promotion_id = promoId;
        creative_id = creativeId;
        frequency_count = frequencyCount;
        ad_size = adSize == null ? new TMAdSize(0, 0) : adSize;
    }
}
