/*
 * Posts analytics JSON to a base URL plus an endpoint path, choosing the test or production base
 * from Tapdaq.TESTING() on each call. Every request carries Basic authorization built from the app
 * ID and client key, plus the SDK identifier header. The request runs synchronously, so callers
 * should run it off the main thread. The result is reduced to 200 or 0, and a failure also fires
 * the SDK's didFailToReachServer callback.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;
import android.util.Base64;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.network.HttpClient;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static com.tapdaq.sdk.analytics.AnalyticsJSONKeys.SDK_IDENTIFIER;
import static com.tapdaq.sdk.analytics.AnalyticsJSONKeys.VALUE_SDK_IDENTIFIER;

class HttpAnalyticsTransport implements AnalyticsTransport {

    private String appId;
    private String clientKey;
    private Context context;

    public HttpAnalyticsTransport(Context context, String appId, String clientKey) {
        this.context = context;
        this.appId = appId;
        this.clientKey = clientKey;
    }

    @Override
    public int sendBootUp(JSONObject data) {
        String url = getBaseUrl() + AnalyticsEndpoint.BOOTUP;
        return postAnalytics(getAuthorization(), url, data);
    }

    @Override
    public int sendImpression(JSONObject data) {
        String url = getBaseUrl() + AnalyticsEndpoint.IMPRESSION;
        return postAnalytics(getAuthorization(), url, data);
    }

    @Override
    public int sendClick(JSONObject data) {
        String url = getBaseUrl() + AnalyticsEndpoint.CLICK;
        return postAnalytics(getAuthorization(), url, data);
    }

    private int postAnalytics(String authorization, String url, JSONObject data) {
        // NO_WRAP keeps the Base64 output on one line, as an HTTP header value requires; for
        // example "id:key" is encoded and then prefixed with "Basic ".
        byte[] encoded = Base64.encode(authorization.getBytes(), Base64.NO_WRAP);
        String authEncoded = new String(encoded);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + authEncoded);
        headers.put(SDK_IDENTIFIER, VALUE_SDK_IDENTIFIER);

        Object result =  HttpClient.getInstance(context).executeSyncPOST(url, headers, data);
        // Any non-null result from the client counts as HTTP_OK; a null result fires the failure
        // callback and returns 0.
        if(result != null) {
            return HttpURLConnection.HTTP_OK;
        } else {
            Tapdaq.tapdaq().callbacks().didFailToReachServer();
            return 0;
        }
    }

    private String getAuthorization() {
        return appId + ":" + clientKey;
    }

    /**
     * Read on every request, so switching testing mode affects the next post without rebuilding
     * the transport.
     */
    private String getBaseUrl() {
        if(Tapdaq.TESTING()){
            return AnalyticsEndpoint.BASE_URL_TEST.toString();
        }
        return AnalyticsEndpoint.BASE_URL.toString();
    }
}
