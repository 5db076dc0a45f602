/*
 * Sends boot-up, impression and click analytics, each returning a success flag.
 */
package com.tapdaq.sdk;

interface TapdaqAnalyticsService {
    boolean bootUp();
    boolean sendImpression(ImpressionData impressionData);
    boolean click(ClickData clickData);
}
