/*
 * Holds one ad campaign's fixed targeting, store and frequency-cap data plus a replaceable
 * creative. From these it derives where a click goes, a key for counting impressions, and the list
 * of placement tags. The creative is the only mutable state: it is set and cleared through its
 * accessors and read by getImpressionKey. A click tries the custom URL first, if the blocking flag
 * allows it and some activity can handle it, then falls back to the store URL.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class Ad {

    protected final String applicationId;
    protected final String subscriptionId;
    protected final String targetingId;
    protected final String storeId;
    protected final String customUrl;
    /**
     * Nullable; display tracking is on only when both this and the duration below are non-null.
     */
    protected final Integer frequencyCap;
    protected final Integer frequencyCapDurationInDays;
    protected final boolean isBlockingIfAlreadyInstalled;
    protected final String[] placementTags;

    /**
     * The only mutable field: null until setCreative is called and null again after
     * deleteCreative.
     */
    private Creative creative;

    public Ad(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl, boolean isBlockingIfAlreadyInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays, String[] tags) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
        this.placementTags = tags;
    }

    public void setCreative(Creative creative) {
        this.creative = creative;
    }

    public Creative getCreative() {
        return creative;
    }

    public void deleteCreative() {
        creative = null;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    /**
     * True whenever both cap values were supplied, even if one of them is zero.
     */
    public boolean isTrackingDisplays() {
        return frequencyCap != null && frequencyCapDurationInDays != null;
    }

    @Nullable
    Integer getFrequencyCap() {
        return frequencyCap;
    }

    @Nullable
    Integer getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    @Nullable
    String getImpressionKey() {
        // Concatenates creative id and subscription id, e.g. creative "c1" with subscription "s9"
        // gives "c1s9". Ads without a subscription or without a cap get null and so are not
        // counted per key. When both are present, a creative must have been set.
        if (subscriptionId != null && isTrackingDisplays()) {
            return creative.getId() + subscriptionId;
        }

        return null;
    }

    Intent createClickIntent(Context context) {
        if (canOpenCustomUrl()) {
            Intent customUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl));
            // resolveActivity returns null when no installed app can handle the URL; in that case
            // the intent is logged as unusable and the store URL is used.
            if (customUrlIntent.resolveActivity(context.getPackageManager()) != null) {
                Log.i("TAPDAQ", "Opening customUrl=" + customUrl);
                return customUrlIntent;
            }
            Log.i("TAPDAQ", "Not possible to open customUrl=" + customUrl);
        }

        // Fall back on storeUrl
        return new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUrls.BASE + storeId));
    }

    /**
     * A set isBlockingIfAlreadyInstalled flag always bypasses the custom URL, even when one is
     * present.
     */
    private boolean canOpenCustomUrl() {
        return (!isBlockingIfAlreadyInstalled && customUrl != null);
    }

    @Override
    public String toString() {
        // A missing creative prints as null.
        return "Ad{" +
                "applicationId='" + applicationId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", targetingId='" + targetingId + '\'' +
                ", storeId='" + storeId + '\'' +
                ", creative=" + creative +
                '}';
    }

    /**
     * Only the first element is parsed: a single raw string ["a","b"] becomes [a, b]. Spaces are
     * not trimmed, so ["a", "b"] yields "a" and " b". The non-empty result comes from
     * Arrays.asList and is fixed-size. A null or empty array gives a new empty ArrayList.
     */
    public List getPlacementTags() {
        if (placementTags != null && placementTags.length != 0) {
            // Strip JSON array syntax from the first raw tag string and split it into tags
            String rawString = placementTags[0];
            return Arrays.asList(rawString.replaceAll("\"", "").replaceAll("\\[", "").replaceAll("]", "").split(","));

        } else {
            return new ArrayList();
        }
    }
}
