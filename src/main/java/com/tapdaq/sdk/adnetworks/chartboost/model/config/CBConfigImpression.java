/*
 * Adds the shown advert's id to the shared body; unlike the click and video bodies, it takes the
 * id rather than the advert.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.content.Context;

/**
 * The body of the show post: the advert shown.
 */
public class CBConfigImpression extends CBConfig {

    private String ad_id;

    public CBConfigImpression(Context ctx, String appId, String identity, String adId) {
        super(ctx, appId, identity);
        this.ad_id = adId;
    }
}
