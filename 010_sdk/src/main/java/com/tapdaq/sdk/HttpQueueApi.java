/*
 * Makes the two GET requests of the queue flow. fetchQueueIds asks which ad queues exist for the
 * device's creative types, resolution, country and OS version, and fetchAds asks for the adverts
 * of one queue id. Both build a query string in insertion order and send it through executeGet
 * with Basic auth and an SDK version header. They return the HTTP client's JSONObject result,
 * which may be null. The host switches to the test base when the config enables test adverts.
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

class HttpQueueApi implements QueueApi {

    @Nullable
    @Override
    public JSONObject fetchQueueIds(String publisher, List creativeTypes, List creativeTypesWithTags,
                                           String resolution, String country, String operatingSystemVersion) {

        Log.i("TD", "FetchQueueIds");
        String baseUrl = getBaseUrl();
        String url = baseUrl + Endpoints.URL_FETCH_QUEUE_IDS;

        // LinkedHashMap keeps the parameters in insertion order, so the same inputs always produce
        // the same URL.
        Map params = new LinkedHashMap();

        // Tagged types are sent as given. Without them the plain creative types are joined by
        // their identifiers instead, which needs at least one entry: joinCreativeTypes cannot
        // handle an empty list.
        if (creativeTypesWithTags != null && !creativeTypesWithTags.isEmpty()) {
            params.put("creativeTypesWithTags", TextUtils.join(",", creativeTypesWithTags));
        } else {
            params.put("creativeTypesWithTags", joinCreativeTypes(creativeTypes));
        }

        params.put("resolution", resolution);
        params.put("country", country);
        params.put("operatingSystemVersion", operatingSystemVersion);
        params.put("operatingSystem", "android");

        // buildUrl URL-encodes every value, so each value put above must be non-null;
        // URLEncoder.encode rejects null.
        url = buildUrl(url, params);
        return executeGet(publisher, url);
    }

    @Nullable
    @Override
    public JSONObject fetchAds(String publisher, String queueId) {
        String baseUrl = getBaseUrl();
        String url = baseUrl + Endpoints.URL_FETCH_ADS;

        Map params = new LinkedHashMap();
        params.put("queueId", queueId);
        url = buildUrl(url, params);

        return executeGet(publisher, url);
    }

    @Nullable
    private JSONObject executeGet(String publisher, String url) {
        // The publisher string is used unchanged as the Basic credential, so callers pass it
        // already in "user:password" form.
        String encoded = new String (Base64.encode(publisher.getBytes(), Base64.NO_WRAP));
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + encoded);
        headers.put("Tapdaq-SDK-Version", "android-sdk_2.5.2");
        return HttpClient.getInstance(Tapdaq.tapdaq().getContext()).executeSyncGET(url, headers);
    }

    private String buildUrl(String baseUrl, Map <String, String> params) {
        StringBuilder result = new StringBuilder();
        result.append(baseUrl);
        result.append("?");

        try {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                // Every parameter except the first is preceded by '&', detected by the builder
                // still ending in '?'. For example, a single queue id "q 1" gives base +
                // "?queueId=q+1", because URLEncoder turns spaces into '+' and commas into "%2C".
                if (result.charAt(result.length() - 1) != '?') result.append('&');
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('='
                ).append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        }
        return result.toString();
    }

    private String joinCreativeTypes(List creativeTypes) {
        StringBuilder ctBuilder = new StringBuilder();
        for (Object creativeType : creativeTypes) {
            ctBuilder.append(((CreativeType) creativeType).getIdentifier()).append(",");
        }
        // Drops the trailing comma: identifiers "a" and "b" build "a,b," and return "a,b". With an
        // empty list the end index is -1 and substring throws.
        return ctBuilder.substring(0, ctBuilder.length() - 1);
    }

    private String getBaseUrl() {
        if (Tapdaq.tapdaq().getConfig().isTestAdvertsEnabled()) {
            return Endpoints.TEST_BASE.toString();
        }
        return Endpoints.BASE.toString();
    }

}
