/*
 * Holds the fixed settings of one served ad (ids, store id, an optional custom URL, an optional
 * frequency-cap pair and placement tags) plus a creative that is attached after construction.
 * Display tracking is on only when both cap fields are set. In that case buildTrackingKey joins
 * the creative id and the subscription id into the key that AdSettings uses to find the display
 * counter. getClickIntent chooses where a click goes: the custom URL when it is allowed and
 * resolvable, otherwise the store details page for storeId, otherwise null.
 */
package com.tapdaq.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.helpers.TLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class Ad {

    protected final String applicationId;
    protected final String subscriptionId;
    protected final String targetingId;
    protected final String storeId;
    protected final String customUrl;
    protected final boolean isBlockingIfAlreadyInstalled;
    protected final String[] placementTags;
    /**
     * Null means no cap. The cap only takes effect together with a non-null duration, as
     * isTrackingDisplays checks.
     */
    @Nullable
    protected final Integer frequencyCap;
    @Nullable
    protected final Integer frequencyCapDurationInDays;
    /**
     * Null until setCreative is called, and null again after deleteCreative.
     */
    private Creative creative;

    public Ad(String applicationId,
              String subscriptionId,
              String targetingId,
              String storeId,
              String customUrl,
              boolean isBlockingIfAlreadyInstalled,
              @Nullable Integer frequencyCap,
              @Nullable Integer frequencyCapDurationInDays,
              String[] placementTags) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
        // A null or empty tag array is replaced by a single "default" tag, so the field is never
        // null or empty after construction.
        if (placementTags != null && placementTags.length != 0) {
            this.placementTags = placementTags;
        } else {
            this.placementTags = new String[] { "default" };
        }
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
     * Both values are required. A cap without a duration, or a duration without a cap, leaves
     * tracking off.
     */
    public boolean isTrackingDisplays() {
        return frequencyCap != null && frequencyCapDurationInDays != null;
    }

    @Nullable
    public Integer getFrequencyCap() {
        return frequencyCap;
    }

    @Nullable
    public Integer getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    @Nullable
    String buildTrackingKey() {
        if (subscriptionId != null && isTrackingDisplays()) {
            return creative.getCreativeId() + subscriptionId;
        }
        return null;
    }
    public Intent getClickIntent(Context context) {

        // If no activity can handle the custom URL, the method does not return null here; it falls
        // through to the store page.
        if (shouldOpenCustomUrl()) {
            Intent customUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl));
            if (customUrlIntent.resolveActivity(context.getPackageManager()) != null) {
                TLog.info("Opening customUrl=" + customUrl);
                return customUrlIntent;
            } else {
                TLog.info("Not possible to open customUrl=" + customUrl);
            }
        }
        final String fullUrl = "market://details?id=";
        Intent intentToOpenGooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl + storeId));
        if (intentToOpenGooglePlay.resolveActivity(context.getPackageManager()) != null) {
            return intentToOpenGooglePlay;
        } else {
            TLog.info(String.format(Locale.getDefault(), "Failed to open %s%s", fullUrl, storeId));
            // Null means neither destination resolves, so callers must check before starting an
            // activity, as ImageClickListener does.
            return null;
        }
    }

    /**
     * The blocking flag suppresses the custom URL whatever its value, so the click always goes to
     * the store page.
     */
    private boolean shouldOpenCustomUrl() {
        return !isBlockingIfAlreadyInstalled && customUrl != null;
    }

    @Override
    public String toString() {
        return "Ad{" +
                "applicationId='" + applicationId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", targetingId='" + targetingId + '\'' +
                ", storeId='" + storeId + '\'' +
                ", creative=" + creative.toString() +
                '}';
    }

    public List getPlacementTags() {
        if (placementTags == null || placementTags.length == 0) {
            return new ArrayList();
        }
        // The first placement tag may hold a whole list with quotes and brackets,
        // which are stripped before splitting on commas.
        String tags = placementTags[0];
        tags = tags.replaceAll("\"", "");
        tags = tags.replaceAll("\\[", "");
        tags = tags.replaceAll("]", "");
        String[] splitTags = tags.split(",");
        return Arrays.asList(splitTags);
    }
}
