/*
 * Adds the clicked advert's id and the click's rectangle to the shared body.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.content.Context;

import com.tapdaq.sdk.adnetworks.chartboost.model.CBCoord;
import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;

/**
 * The body of the click post: the advert clicked and where.
 */
public class CBConfigClick extends CBConfig {

    private String ad_id;
    private CBCoord location;

    public CBConfigClick(Context ctx, String appId, String identity, CBAdvert ad, CBCoord coord) {
        super(ctx, appId, identity);
        // ad must not be null. Only its id is kept, so reassigning the advert's id later does not
        // change this body.
        this.ad_id = ad.ad_id;
        this.location = coord;
    }
}
