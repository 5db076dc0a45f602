/*
 * Holds the ids and creative type that click and impression events share. All are fixed at
 * construction. Any of them may be null, since the constructor checks nothing.
 */
package com.tapdaq.sdk.analytics.model;

import com.tapdaq.sdk.CreativeType;

/**
 * One analytics event about a creative.
 */
public abstract class AnalyticsData {

    private final String applicationId;
    private final String targetingId;
    private final String subscriptionId;
    private final String creativeId;
    private final CreativeType creativeType;

    /**
     * Package-private, so subclasses must be in this package.
     */
    AnalyticsData(String applicationId, String targetingId, String subscriptionId, String creativeId, CreativeType creativeType) {
        this.applicationId = applicationId;
        this.targetingId = targetingId;
        this.subscriptionId = subscriptionId;
        this.creativeId = creativeId;
        this.creativeType = creativeType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }

    /**
     * Tests for null only; any other value counts as present.
     */
    public boolean hasSubscriptionId() {
        return subscriptionId != null;
    }
}
