/*
 * Builds and sends two authenticated GET requests for ad queue data. One asks which queue ids
 * exist for a set of creative types, the device resolution, country and OS version. The other
 * fetches the ads of one queue id. Both form a query string on the test or live base URL through
 * buildUrlWithParams, then pass through getWithAuth, which adds the headers and runs the request
 * with HttpClient's executeSyncGET. The result may be null, as the annotations mark.
 */
package com.tapdaq.sdk.queues;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.ads.AdUrls;
import com.tapdaq.sdk.network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AdQueueFetcher  implements QueueApi {

    @Nullable
    @Override
    public JSONObject requestQueueIds(
        Context context,
        String applicationId,
        List creativeTypes,
        List creativeTypesWithTags,
        String resolution,
        String country,
        String osVersion)
    {
        Log.i("TD", "FetchQueueIds");
        Map<String, String> params = new LinkedHashMap<>();
        String creativeTypesString;

        // Tagged types take priority when present. Otherwise the plain creative types are rendered
        // one by one, and either form is sent under the same creativeTypesWithTags key.
        if (creativeTypesWithTags == null || creativeTypesWithTags.isEmpty()) {
            creativeTypesString = creativeTypesToString(context, creativeTypes);
        } else {
            creativeTypesString = TextUtils.join(",", creativeTypesWithTags);
        }
        params.put("creativeTypesWithTags", creativeTypesString);
        params.put("resolution", resolution);
        params.put("country", country);
        params.put("operatingSystemVersion", osVersion);
        params.put("operatingSystem", "android");
        String fetchQueueIdsUrl = buildUrlWithParams(getBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS, params);

        return getWithAuth(context, applicationId, fetchQueueIdsUrl);
    }

    @Nullable
    @Override
    public JSONObject requestQueue(Context context, String applicationId, String queueId) {
        String fetchAdsUrl = getBaseUrl() + AdUrls.URL_FETCH_ADS;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("queueId", queueId);
        String url = buildUrlWithParams(fetchAdsUrl, params);

        return getWithAuth(context, applicationId, url);
    }

    @Nullable
    private JSONObject getWithAuth(Context context, String applicationId, String url) {
        // The application id alone, Base64-encoded without line breaks using the platform default
        // charset, forms the Basic credential; no user:password pair is built.
        String auth = new String(Base64.encode(applicationId.getBytes(), Base64.NO_WRAP));
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + auth);
        headers.put("Tapdaq-SDK-Version",  "android-sdk_2.5.5");

       return HttpClient.getInstance(context).executeSyncGET(url, headers);
    }

    private String buildUrlWithParams(String url, Map<String, String> paramMap) {
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append(url).append("?");
        try {
            for (Map.Entry<String, String> pair : paramMap.entrySet()) {
                // A trailing '?' means no pair has been appended yet, so the first pair follows it
                // directly and each later pair gets '&'. For example, queueId abc gives
                // base?queueId=abc. LinkedHashMap keeps the pairs in insertion order.
                if (urlStringBuilder.charAt(urlStringBuilder.length() - 1) != '?') {
                    urlStringBuilder.append('&');
                }
                urlStringBuilder.append(URLEncoder.encode(pair.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlStringBuilder.toString();
    }

    private String creativeTypesToString(Context context, List<CreativeType> creativeTypes) {
        StringBuilder creativeTypesString = new StringBuilder();
        for (CreativeType creativeType : creativeTypes) {
            creativeTypesString.append(creativeType.toStringForJSON(context));
            creativeTypesString.append(",");
        }
        // Every type adds a trailing comma, so dropping the last character trims it; two types
        // give a,b. The list must hold at least one type for the substring end to be valid.
        return creativeTypesString.substring(0, creativeTypesString.length() - 1);
    }

    private String getBaseUrl() {
        if (Tapdaq.TESTING()) {
            return AdUrls.TEST_BASE.toString();
        }
        return AdUrls.BASE.toString();
    }
}
