/*
 * Posts analytics JSON to the bootup, impression or click endpoint under a base URL that the
 * config's test-adverts flag selects. Requests carry HTTP Basic credentials made from the app id
 * and client key, plus an SDK identifier header. The returned status is synthetic: 200 when the
 * HTTP client gives back any response object and 0 when it gives back null, so real server codes
 * are not passed on.
 */
package com.tapdaq.sdk;

import android.util.Base64;

import com.tapdaq.sdk.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class HttpAnalyticsSender implements AnalyticsSender {


    @Override
    public int sendBootup(JSONObject bootup) {
        String url = getBaseUrl() + AnalyticsEndpoints.BOOTUP;
        return post(getCredentials(), url, bootup);
    }

    @Override
    public int sendImpression(JSONObject impression) {
        String url = getBaseUrl() + AnalyticsEndpoints.IMPRESSION;
        return post(getCredentials(), url, impression);
    }

    @Override
    public int sendClick(JSONObject click) {
        String url = getBaseUrl() + AnalyticsEndpoints.CLICK;
        return post(getCredentials(), url, click);
    }

    private int post(String credentials, String url, JSONObject content) {
        // Credentials are "appId:clientKey" in Base64. NO_WRAP keeps a line break out of the
        // header value, and getBytes uses the platform default charset.
        String encoded = new String (Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + encoded);
        headers.put("sdkIdentifier", "android-sdk_2.5.2");

        Object response = HttpClient.getInstance(Tapdaq.tapdaq().getContext()).executeSyncPOST(url, headers, content);
        // Any non-null response is treated as success, whatever it contains.
        if (response != null) {
            return 200;
        }
        return 0;
    }

    private String getCredentials() {
        return Tapdaq.tapdaq().getInitParams().getAppId() + ":" + Tapdaq.tapdaq().getInitParams().getClientKey();
    }


    private String getBaseUrl() {
        // The flag is read on every send, so changing the config switches hosts for the next
        // event.
        if (Tapdaq.tapdaq().getConfig().isTestAdvertsEnabled()) {
            return AnalyticsEndpoints.BASE_URL_TEST.toString();
        }
        return AnalyticsEndpoints.BASE_URL.toString();
    }
}
