/*
 * Posts analytics JSON for three events (boot-up, impression and click) to a URL made of a base
 * address plus an event path. Each request is authenticated with HTTP Basic credentials built from
 * the Tapdaq singleton's application id and client key. Every public method builds its URL and
 * hands off to postRequest, which creates a fresh HTTP client per call, sends the body as JSON,
 * and returns the status code, or 0 on any exception. The base address switches to the test
 * endpoint when the singleton's config has test adverts enabled, so config() must be loadable
 * whenever a request is made.
 */
package com.tapdaq.sdk;

import android.util.Base64;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class TapdaqAnalyticsIntegrationServiceImpl implements TapdaqAnalyticsIntegrationService {

    /**
     * Sent on boot up
     * @return returns the HTTP status code, or 0 if the request failed
     */
    @Override
    public int bootUp(JSONObject jsonObject) {
        final String url = getBaseUrl() + TapdaqAnalyticsUrl.BOOTUP;
        return postRequest(getCredentials(), url, jsonObject);
    }

    /**
     * Sent on ad impression
     * @return returns the HTTP status code, or 0 if the request failed
     */
    @Override
    public int sendImpression(JSONObject jsonObject) {
        final String url = getBaseUrl() + TapdaqAnalyticsUrl.IMPRESSION;
        return postRequest(getCredentials(), url, jsonObject);
    }

    /**
     * Sent on ad click
     * @return returns the HTTP status code, or 0 if the request failed
     */
    @Override
    public int click(JSONObject jsonObject) {
        final String url = getBaseUrl() + TapdaqAnalyticsUrl.CLICK;
        return postRequest(getCredentials(), url, jsonObject);
    }

    private int postRequest(String credentials, String url, JSONObject jsonObject){
        final HttpPost httppost = new HttpPost(url);
        // Basic auth value: Base64 of "applicationId:clientKey", with NO_WRAP keeping it on one
        // line so the header carries no line breaks.
        final String encoding = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        httppost.setHeader("Authorization","Basic " + encoding);
        httppost.setHeader("sdkIdentifier", "android-sdk_2.0.0");

        final HttpClient httpClient = getNewHttpClient();
        try{
            final StringEntity se = new StringEntity(jsonObject.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            httppost.setEntity(se);

            final HttpResponse response = httpClient.execute(httppost);

            // Any status is returned as-is, including non-2xx codes; judging success is left to
            // the caller.
            return response.getStatusLine().getStatusCode();

        } catch(Exception e){
            Log.e("TAPDAQ", "Something went wrong while trying to post analytics!", e);
            return 0;
        } finally {
            // Shutting the per-request client down releases its connection.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Package-private and overridable; postRequest obtains every client through this method.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    private String getCredentials(){
        return Tapdaq.tapdaq().properties().getApplicationId() + ":" + Tapdaq.tapdaq().properties().getClientKey();
    }

    private String getBaseUrl(){
        if(Tapdaq.tapdaq().config().testAdvertsEnabled()) {
            return TapdaqAnalyticsUrl.BASE_URL_TEST.toString();
        } else {
            return TapdaqAnalyticsUrl.BASE_URL.toString();
        }
    }
}
