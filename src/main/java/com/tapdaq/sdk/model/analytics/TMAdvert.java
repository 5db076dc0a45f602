/*
 * Copies the three ids out of a TMAd and stores them beside the caller's creative type, placement
 * tag and size, so the click body carries flat snake_case fields instead of a nested advert.
 */
package com.tapdaq.sdk.model.analytics;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;

/**
 * The advert a click names: its ids, how and where it was shown and its size.
 */
public class TMAdvert {

    private String advertiser_id;
    private String promotion_id;
    private String creative_id;
    private String creative_type;
    private String placement_tag;
    private TMAdSize ad_size;

    public TMAdvert(Context context, TMAd ad, String creativeType, String tag, TMAdSize adSize) {
        advertiser_id = ad.getAdvertiserId();
        promotion_id = ad.getPromotionId();
        creative_id = ad.getCreativeId();
        creative_type = creativeType;
        placement_tag = tag;
        // A missing size is sent as 0 x 0 rather than left null, so the size field is always
        // present.
        ad_size = adSize == null ? new TMAdSize(0, 0) : adSize;
    }
}
