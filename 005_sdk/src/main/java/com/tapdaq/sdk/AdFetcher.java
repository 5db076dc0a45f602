/*
 * Builds authenticated GET requests against the ad API. One request asks which queues exist for
 * the device's creative types, resolution, country and OS version; the other fetches the ads in
 * one queue. Both build a query string and then go through executeGet, which adds Basic
 * authentication and an SDK identifier header before the shared HttpClient's synchronous GET. The
 * host switches to the test endpoint when the current config enables test adverts, so a config
 * must be available before fetching. Either call may return null.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tapdaq.sdk.network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AdFetcher implements AdFetchApi {

    @Override
    @Nullable
    public JSONObject fetchQueueIds(String credentials, List creativeTypes, List creativeTypesWithTags, String resolution, String country, String osVersion) {
        Log.i("TD", "FetchQueueIds");
        // LinkedHashMap keeps insertion order, so parameters appear in the URL in the order they
        // are put.
        Map<String, String> params = new LinkedHashMap<>();

        // Tagged strings such as "type:tag1;tag2" are sent when any exist; otherwise the plain API
        // names of the creative types are comma-joined under the same parameter name.
        String creativeString = creativeTypesWithTags != null && !creativeTypesWithTags.isEmpty() ?
                TextUtils.join(",", creativeTypesWithTags) : // use creativeTypesWithTags if present
                joinCreativeTypes(creativeTypes); // fallback to creativeTypes if not present

        params.put("creativeTypesWithTags", creativeString);
        params.put("resolution", resolution);
        params.put("country", country);
        params.put("operatingSystemVersion", osVersion);
        params.put("operatingSystem", "android");
        String url = buildUrl(getBaseUrl() + ApiEndpoints.URL_FETCH_QUEUE_IDS, params);

        return executeGet(credentials, url);
    }

    @Override
    @Nullable
    public JSONObject fetchAds(String credentials, String queueId) {
        String url = getBaseUrl() + ApiEndpoints.URL_FETCH_ADS;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("queueId", queueId);

        return executeGet(credentials, buildUrl(url, params));
    }

    @Nullable
    private JSONObject executeGet(String credentials, String url) {
        // Credentials are expected as "id:key". NO_WRAP keeps the encoded value on one line, since
        // a header value cannot contain line breaks.
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + encodedCredentials);
        headers.put("Tapdaq-SDK-Version", "android-sdk_2.5.0");

        // Returns whatever the client yields, which callers must treat as possibly null.
        return HttpClient.getInstance(Tapdaq.tapdaq().getContext()).executeSyncGET(url, headers);
    }

    /**
     * Appends '&' before every pair except the first, detected by the last character still being
     * '?'. For example, base "/ads" with {queueId="a b"} becomes "/ads?queueId=a+b", because
     * URLEncoder encodes a space as '+'. An empty map leaves a bare trailing '?'.
     */
    private String buildUrl(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        builder.append("?");

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.charAt(builder.length() - 1) != '?') {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).
                        append('=').
                        append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run; if it
            // did, the partly built URL would be returned.
            e.printStackTrace();
        }

        return builder.toString();
    }

    private String joinCreativeTypes(List creativeTypes) {
        StringBuilder builder = new StringBuilder();
        for (CreativeType creativeType : (List<CreativeType>) creativeTypes) {
            builder.append(creativeType.getApiName()).append(",");
        }

        // Drops the trailing comma: types with API names "a" and "b" build "a,b," and return
        // "a,b".
        return builder.substring(0, builder.length() - 1);
    }

    private String getBaseUrl() {
        if (Tapdaq.tapdaq().getConfig().getTestAdvertsEnabled()) {
            return ApiEndpoints.TEST_BASE.toString();
        } else {
            return ApiEndpoints.BASE.toString();
        }
    }

}
