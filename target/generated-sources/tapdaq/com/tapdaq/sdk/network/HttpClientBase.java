package com.tapdaq.sdk.network;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's HTTP calls: asynchronous ones report to a handler, synchronous ones return null on
 * failure.
 */
public interface HttpClientBase {

    interface ResponseHandler {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    interface ResponseImageHandler {
        void onSuccess(Bitmap bitmap);

        void onError(VolleyError error);
    }

    void executeGET(String url, ResponseHandler handler);

    void executeImageGET(String url, ResponseImageHandler handler);

    void executePOST(String url, Map<String, String> headers, JSONObject body, ResponseHandler handler);

    JSONObject executeSyncGET(String url, Map<String, String> headers);

    Bitmap executeSyncImageGET(String url);

    JSONObject executeSyncPOST(String url, Map<String, String> headers, JSONObject data);
}
