/*
 * Fetches queue ids, an ad queue and blocked targeting ids from the ad server over HTTP GET with
 * Basic authentication, and returns parsed JSON or null. Each public fetch builds its URL from
 * getAdBaseUrl (test or live host), a fixed path and URL-encoded query parameters. getResponse
 * sends the request, retrying non-2xx answers, and buffers the body. getJsonObject or getJsonArray
 * then read it through getJSONString and parse it. A network error, a non-2xx status on the last
 * attempt, or an unparseable body yields null, and the calling thread is blocked for the whole
 * exchange.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapdaqQueueIntegrationServiceImpl implements TapdaqQueueIntegrationService {

    /**
     * Total tries per request, counting the first: with 3, a server that keeps failing costs three
     * requests and two 10-second sleeps.
     */
    private static final int MAX_NUMBER_OF_ATTEMPTS = 3;

    @Override
    @Nullable
    public JSONObject fetchQueueIds(String credentials,
                                    List<CreativeType> supportedCreativeTypes,
                                    String resolution,
                                    String country,
                                    String androidVersion) {

        // Values are sent in this order. Every value must be non-null because createParameterPair
        // calls toString on it. supportedCreativeTypes must be non-empty, since
        // getCommaSeparatedString throws on an empty list.
        List<NameValuePair> parameters = createParameters(
                createParameterPair(AdUrls.PARAM_CREATIVE_TYPES, getCommaSeparatedString(supportedCreativeTypes)),
                createParameterPair(AdUrls.PARAM_RESOLUTION, resolution),
                createParameterPair(AdUrls.PARAM_COUNTRY, country),
                createParameterPair(AdUrls.PARAM_OS_VERSION, androidVersion),
                createParameterPair(AdUrls.PARAM_OS, AdUrls.VALUE_OS));

        String fetchQueueIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS, parameters);
        return getJsonObject(getResponse(credentials, fetchQueueIdsUrl, MAX_NUMBER_OF_ATTEMPTS));

    }

    @Override
    @Nullable
    public JSONObject fetchAdQueue(String credentials, String queueId) {

        String fetchAdQueueUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_ADS, createParameters(
                createParameterPair(AdUrls.PARAM_QUEUE_ID, queueId)));

        return getJsonObject(getResponse(credentials, fetchAdQueueUrl, MAX_NUMBER_OF_ATTEMPTS));

    }

    @Override
    @Nullable
    public JSONArray fetchBlockedTargetingIds(String credentials, String idfa) {

        String fetchBlockedTargetingIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_BLOCKED_TARGETING_IDS, createParameters(
                createParameterPair(AdUrls.PARAM_IDFA, idfa)));

        return getJsonArray(getResponse(credentials, fetchBlockedTargetingIdsUrl, MAX_NUMBER_OF_ATTEMPTS));

    }

    /**
     * Same steps as getJsonObject, but expects a top-level JSON array; a null response or
     * malformed body gives null.
     */
    private JSONArray getJsonArray(HttpResponse response) {
        if (response == null) {
            return null;
        }
        String json = getJSONString(response);

        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
        }
        return null;
    }

    @Nullable
    private JSONObject getJsonObject(HttpResponse response) {
        // No response (the fetch failed) gives null. An empty or malformed body ends in the catch
        // and returns null.
        if (response == null) {
            return null;
        }
        String json = getJSONString(response);

        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
        }
        return null;
    }

    /**
     * Each attempt builds a fresh request and client, and retries recurse with attemptsLeft
     * reduced by one. credentials must be non-null and are encoded from the platform default
     * charset.
     */
    private HttpResponse getResponse(String credentials, String url, int attemptsLeft) {

        HttpGet getRequest = new HttpGet(url);
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would corrupt the header.
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        getRequest.setHeader("Authorization", "Basic " + encodedCredentials);
        getRequest.setHeader("sdkIdentifier", "android-sdk_2.0.0");

        HttpResponse response = null;
        HttpClient httpClient = getNewHttpClient();
        try {
            response = httpClient.execute(getRequest);
            // A non-2xx status waits 10 seconds and calls this method again, while attempts are
            // left. It returns a 2xx response, or null once the attempts are used up or after an
            // IOException or interruption.
            if (!isHttpOk(response.getStatusLine().getStatusCode())) {
                response = null;
                if (attemptsLeft > 1) {
                    Log.i("TAPDAQ", "Retrying fetching in 10 seconds");
                    Thread.sleep(10000L);
                    response = getResponse(credentials, url, attemptsLeft - 1);
                }
            } else {
                // The body is read into memory, so the client can be shut down before it is parsed.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (IOException e) {
            Log.e("TAPDAQ", "Failed to fetch from the server.", e);
            response = null;
        } catch (InterruptedException e) {
            // Only the sleep can throw this, and response is already null by then, so null is
            // returned with no further attempt.
            Log.e("TAPDAQ", "Tapdaq thread was interrupted!)");
        } finally {
            // Runs on every path, so each nested retry closes its own client, and the outer client
            // closes after the nested call returns.
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }

    /**
     * Lines are joined without their line breaks, which JSON tolerates because whitespace between
     * tokens carries no meaning. On IOException the text read so far is returned and handed to the
     * parser.
     */
    private String getJSONString(HttpResponse response) {
        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            InputStream inputStream = response.getEntity().getContent();

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            streamReader.close();
        } catch (IOException e) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
        }
        return responseStrBuilder.toString();
    }

    // assume instance and parameter are never null
    private BasicNameValuePair createParameterPair(AdUrls parameterKey, Object parameterValue) {
        return new BasicNameValuePair(parameterKey.toString(), parameterValue.toString());
    }

    // assume parameterPar is valid collection of NameValuePairs
    private List<NameValuePair> createParameters(NameValuePair... parameterPar) {
        return Arrays.asList(parameterPar);
    }

    // assume url and queryParameters are never null
    private String generateUrlWithParameters(String url, List<NameValuePair> queryParameters) {
        // format joins pairs with '&' and form-encodes names and values in UTF-8, e.g. [(a,"x
        // y"),(b,"1")] becomes "url?a=x+y&b=1".
        return url + "?" + URLEncodedUtils.format(queryParameters, "UTF-8");
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply a different
     * client; each call makes a new one.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Appends each creative type's JSON form followed by a comma, then cuts the last character:
     * two types giving "x" and "y" build "x,y," and return "x,y". An empty list makes substring(0,
     * -1) throw.
     */
    private String getCommaSeparatedString(List<CreativeType> creativeTypes) {
        StringBuilder result = new StringBuilder();
        for (CreativeType creativeType : creativeTypes) {
            result.append(creativeType.toStringForJSON());
            result.append(",");
        }
        return result.substring(0, result.length() - 1);
    }

    private String getAdBaseUrl() {
        // Read on every request, so a change to the test-adverts setting applies to the next
        // fetch.
        if (Tapdaq.tapdaq().config().testAdvertsEnabled()) {
            return AdUrls.TEST_BASE.toString();
        }
        return AdUrls.BASE.toString();
    }

    private boolean isHttpOk(int responseCode) {
        // Accepts 200 through 299 inclusive; anything else is logged with its code and makes
        // getResponse retry or give up.
        boolean isOk = 200 <= responseCode && 299 >= responseCode;

        if (!isOk) {
            Log.w("TAPDAQ", "Queue/queue id/blocked targeting id fetching http response code: " + responseCode);
        }

        return isOk;
    }

}
