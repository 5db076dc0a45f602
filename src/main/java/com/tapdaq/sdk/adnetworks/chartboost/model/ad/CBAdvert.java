/*
 * Holds an ad response's fields and turns the advert into JSON so it can be passed between
 * components.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.ad;

import com.google.gson.Gson;

/**
 * An interstitial or rewarded advert as the ad request returns it. A null ad_id means no fill.
 */
public class CBAdvert {

    public String ad_id;
    public String media_type;
    public String link;
    public CBWebView webview;
    private boolean rewarded;

    public boolean isRewarded() {
        return rewarded;
    }

    public boolean isVideo() {
        // The match ignores case, so "VIDEO" counts; a null type does not.
        return "video".equalsIgnoreCase(media_type);
    }

    /**
     * The advert as JSON, as it is handed to CBWebActivity and read back.
     */
    @Override
    public String toString() {
        // The private rewarded flag is included too, so it survives the round trip.
        return new Gson().toJson(this);
    }
}
