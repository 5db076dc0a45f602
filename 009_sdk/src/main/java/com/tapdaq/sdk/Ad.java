/*
 * Holds an ad's fixed metadata plus a creative that can be swapped. One of two constructors sets
 * the identifiers, the store id, an optional custom URL and an optional per-ad frequency cap, and
 * the creative can be set, read and cleared afterwards. Display tracking counts as on only when
 * both cap fields are present. getSubscriptionFrequencyCapId builds its key from the current
 * creative, so a creative must be set before that call.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

public abstract class Ad {

    /**
     * The only mutable state: null until setCreative is called, and null again after
     * deleteCreative.
     */
    private Creative creative;

    protected final String applicationId;
    protected final String subscriptionId;
    protected final String targetingId;
    protected final String storeId;
    protected final String customUrl;
    protected final Integer frequencyCap;
    protected final Integer frequencyCapDurationInDays;
    protected final boolean isBlockingIfAlreadyInstalled;

    /**
     * Leaves both frequency-cap fields null, so an ad built this way never reports
     * isTrackingDisplays.
     */
    public Ad(String applicationId,
              String subscriptionId,
              String targetingId,
              String storeId,
              String customUrl,
              boolean isBlockingIfAlreadyInstalled) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = null;
        this.frequencyCapDurationInDays = null;
    }

    /**
     * Either cap argument may be null, but tracking needs both, so passing only one leaves it off.
     */
    public Ad(String applicationId,
              String subscriptionId,
              String targetingId,
              String storeId,
              String customUrl,
              boolean isBlockingIfAlreadyInstalled,
              @Nullable Integer frequencyCap,
              @Nullable Integer frequencyCapDurationInDays) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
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
    String getSubscriptionFrequencyCapId() {
        // The key is the creative id followed directly by the subscription id, so creative "c1"
        // and subscription "s9" give "c1s9". The result is null when there is no subscription or
        // no full cap.
        if (subscriptionId != null && isTrackingDisplays()) {
            return creative.getCreativeId() + subscriptionId;
        }

        return null;
    }

    String getClickUrl() {
        // The custom URL wins only when the ad is not blocked for already-installed apps and a URL
        // was given. Otherwise the link is the store base prefix followed by storeId.
        if (!isBlockingIfAlreadyInstalled && customUrl != null) {
            return customUrl;
        } else {
            return StoreUrl.BASE + storeId;
        }
    }

    @Override
    public String toString() {
        // Lists the identifiers, the store id and the creative only; the custom URL and the cap
        // fields are left out.
        return "Ad{" +
                "applicationId='" + applicationId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", targetingId='" + targetingId + '\'' +
                ", storeId='" + storeId + '\'' +
                ", creative=" + creative +
                '}';
    }
}
