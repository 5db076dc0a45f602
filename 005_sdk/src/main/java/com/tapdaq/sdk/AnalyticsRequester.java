/*
 * Posts analytics JSON for bootup, impression and click events to endpoints under a base URL
 * chosen by the test-adverts flag. Every request uses Basic credentials built from the stored
 * application id and client key. Each send reduces its outcome to a status-like integer for the
 * caller.
 */
package com.tapdaq.sdk;

import android.util.Base64;

import com.tapdaq.sdk.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AnalyticsRequester implements AnalyticsApi {

    @Override
    public int sendBootup(JSONObject json){
        String url = getBaseUrl() + AnalyticsEndpoint.BOOTUP;
        return post(getCredentials(), url, json);
    }

    @Override
    public int sendImpression(JSONObject json){
        String url = getBaseUrl() + AnalyticsEndpoint.IMPRESSION;
        return post(getCredentials(), url, json);
    }

    @Override
    public int sendClick(JSONObject json) {
        String url = getBaseUrl() + AnalyticsEndpoint.CLICK;
        return post(getCredentials(), url, json);
    }

    /**
     * The result is not the real HTTP status: any non-null response maps to 200 and a null one to
     * 0. AnalyticsTracker's 2xx check then treats 0 as a failure.
     */
    private int post(String credentials, String url, JSONObject json) {

        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + encodedCredentials);
        headers.put("sdkIdentifier", "android-sdk_2.5.0");

        JSONObject response = HttpClient.getInstance(Tapdaq.tapdaq().getContext()).executeSyncPOST(url, headers, json);
        if (response != null) {
            return 200;
        } else {
            return 0;
        }
    }

    /**
     * Reads the SDK settings, so it requires them to be set before any send; SdkInitTask sets them
     * before sending the bootup event.
     */
    private String getCredentials(){
        return Tapdaq.tapdaq().getSettings().getApplicationId() + ":" + Tapdaq.tapdaq().getSettings().getClientKey();
    }

    private String getBaseUrl(){
        if (Tapdaq.tapdaq().getConfig().getTestAdvertsEnabled()) {
            return AnalyticsEndpoint.BASE_URL_TEST.toString();
        } else {
            return AnalyticsEndpoint.BASE_URL.toString();
        }
    }
}
