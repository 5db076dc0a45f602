/*
 * An impression event, carrying only the ids and creative type it shares with clicks.
 */
package com.tapdaq.sdk.analytics.model;

import com.tapdaq.sdk.CreativeType;

public final class ImpressionData extends AnalyticsData {

    public ImpressionData(String applicationId, String targetingId, String subscriptionId, String creativeId, CreativeType creativeType) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);
    }
}
