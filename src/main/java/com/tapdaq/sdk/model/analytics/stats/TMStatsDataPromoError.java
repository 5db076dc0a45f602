/*
 * Promotion stats record that adds a reason string to the fields of TMStatsDataPromo. Each
 * constructor calls the matching parent constructor and then stores the reason.
 */
package com.tapdaq.sdk.model.analytics.stats;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;

public class TMStatsDataPromoError extends TMStatsDataPromo {

    private String reason;

    /**
     * With a null ad, the parent leaves the ids and count null, but the reason and size are still
     * set.
     */
    public TMStatsDataPromoError(Context context, TMAd tdAd, TMAdSize adSize, String adFormat, String tag, String reason) {
        super(context, tdAd, adSize, adFormat, tag);
        this.reason = reason;
    }

    public TMStatsDataPromoError(String adVertiserId, String promoId, String creativeId, TMAdSize adSize, String adFormat, String tag, int frequencyCount, String reason) {
        super(adVertiserId, promoId, creativeId, adSize, adFormat, tag, frequencyCount);
        this.reason = reason;
    }
}
