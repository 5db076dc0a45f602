/*
 * Posts one JSON payload per call and returns a status code: 200 on success and 0 on failure in
 * the HTTP implementation.
 */
package com.tapdaq.sdk.analytics;

import org.json.JSONObject;

interface AnalyticsTransport {

    int sendBootUp(JSONObject data);
    int sendImpression(JSONObject data);
    int sendClick(JSONObject data);
}
