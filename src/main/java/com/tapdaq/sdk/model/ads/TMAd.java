/*
 * A plain data object with private fields and getters only, filled by Gson's reflection and
 * written back by the same library in toString. Every getter returns its field unchanged except
 * getPlacementTags, which substitutes a default. Any field the JSON lacks stays null, metadata
 * included.
 */
package com.tapdaq.sdk.model.ads;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * One advert of the SDK's own ads, read by Gson from an advert of an ad server queue (the keys that
 * the 2.x QueueFetcher reads). The advertiser is the advert's app, the promotion its subscription.
 * toString() gives the JSON that Gson reads back.
 */
public class TMAd {

    private String appId;
    private String subscriptionId;
    private String storeId;
    private String customUrl;
    private String creativeId;
    private String imageUrl;
    private String videoUrl;
    private List<String> placementTags;
    private TMAdMetadata metadata;

    public TMAdMetadata getMetadata() {
        return metadata;
    }

    public String getAdvertiserId() {
        return appId;
    }

    public String getPromotionId() {
        return subscriptionId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Null when the advert has no video.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Null or empty when the advert has none.
     */
    public String getCustomUrl() {
        return customUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * An advert without tags serves the "default" placement, as the 2.x ads do.
     */
    public List<String> getPlacementTags() {
        // Both null and [] give ["default"], an immutable list; a non-empty list is returned as
        // stored.
        return placementTags == null || placementTags.isEmpty() ? Collections.singletonList("default") : placementTags;
    }

    @Override
    public String toString() {
        // A new Gson writes the stored fields on each call, so a missing tag list stays absent
        // rather than becoming "default".
        return new Gson().toJson(this);
    }
}
