/*
 * Adds the advert's id and two play times to the shared body; the times are kept as given, in the
 * caller's units.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.content.Context;

import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;

/**
 * The body of the video-complete post: the advert, how far it was played and its total time.
 */
public class CBConfigVideo extends CBConfig {

    private String ad_id;
    private double playback_time;
    private double total_time;

    public CBConfigVideo(Context ctx, String appId, String identity, CBAdvert ad, double playbackTime, double totalTime) {
        super(ctx, appId, identity);
        // ad must not be null, since its id is read from it.
        this.ad_id = ad.ad_id;
        this.playback_time = playbackTime;
        this.total_time = totalTime;
    }
}
