/*
 * Sends boot-up, impression and click analytics; each call returns whether the send succeeded, and
 * AnalyticsSendTask keeps failed records for a retry.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;

public interface TapdaqAnalyticsService {

    boolean bootUp(Context context);
    boolean sendImpression(Context context, ImpressionData impressionData);
    boolean click(Context context, ClickData clickData);
}
