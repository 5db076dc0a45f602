package com.tapdaq.sdk;

import android.support.annotation.Nullable;

/**
 * Base for ad types. Targeting, store and frequency-cap settings are fixed at construction; the
 * creative can be attached, replaced or cleared later.
 */
abstract class Ad
{
    protected final String applicationId;
    protected final String subscriptionId;
    protected final String targetingId;
    protected final String storeId;
    protected final String customUrl;
    protected final Integer frequencyCap;
    protected final Integer frequencyCapDurationInDays;
    protected final boolean isBlockingIfAlreadyInstalled;
    private Creative creative;

    public Ad(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl, boolean isBlockingIfAlreadyInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
    }

    public void setCreative(Creative creative)
    {
        this.creative = creative;
    }

    public Creative getCreative() {
        return creative;
    }

    public void deleteCreative()
    {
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
     * True only when both cap and duration are present. Otherwise AdFilter falls back to the
     * frequency cap from config instead of a per-subscription tracker.
     */
    public boolean isTrackingDisplays()
    {
        return frequencyCap != null && frequencyCapDurationInDays != null;
    }

    @Nullable
    Integer getFrequencyCap()
    {
        return frequencyCap;
    }

    @Nullable
    Integer getFrequencyCapDurationInDays()
    {
        return frequencyCapDurationInDays;
    }


    /**
     * Key for the display tracker: creative id followed by subscription id, e.g. "c1" and "s9"
     * give "c1s9". It is null unless there is a subscription id and displays are tracked. A
     * creative must be set.
     */
    @Nullable
    String getSubscriptionFrequencyCapId()
    {
        if (subscriptionId != null && isTrackingDisplays())
        {
            return creative.getCreativeId() + subscriptionId;
        }

        return null;
    }

    /**
     * storeId is appended to StoreUrl.BASE as is, with no separator added.
     */
    String getClickUrl()
    {
        return StoreUrl.BASE + storeId;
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
}
