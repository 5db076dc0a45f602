/*
 * A click event. Each object draws a random UUID at construction, so two clicks on one creative
 * get different ids and each click keeps its own id.
 */
package com.tapdaq.sdk.analytics.model;

import com.tapdaq.sdk.CreativeType;

import java.util.UUID;

public final class ClickData extends AnalyticsData {

    private final String clickId = UUID.randomUUID().toString();

    public ClickData(String applicationId, String targetingId, String subscriptionId, String creativeId, CreativeType creativeType) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);
    }

    public String getClickId() {
        return clickId;
    }
}
