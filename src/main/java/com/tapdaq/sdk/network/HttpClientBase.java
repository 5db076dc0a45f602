/*
 * Contract for the HTTP layer: asynchronous calls pair a URL with one of four handler types chosen
 * by body kind (JSON, text, image, raw bytes), and synchronous calls return the parsed body
 * directly.
 */
package com.tapdaq.sdk.network;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's HTTP calls: asynchronous ones report to a handler (Volley's errors are Exceptions),
 * synchronous ones return null on failure.
 */
public interface HttpClientBase {

    interface ResponseHandler {
        void onSuccess(JSONObject response);

        void onError(Exception error);
    }

    interface ResponseStringHandler {
        void onSuccess(String response);

        void onError(Exception error);
    }

    interface ResponseImageHandler {
        void onSuccess(Bitmap bitmap);

        void onError(Exception error);
    }

    interface ResponseFileHandler {
        void onSuccess(byte[] data);

        void onError(Exception error);
    }

    /**
     * Unlike executePOST, the asynchronous GET takes no headers.
     */
    void executeGET(String url, ResponseHandler handler);

    void executeImageGET(String url, ResponseImageHandler handler);

    void executePOST(String url, Map<String, String> headers, JSONObject body, ResponseHandler handler);

    /**
     * The synchronous variants give back the result instead of calling a handler, so the caller
     * waits for the answer on its own thread.
     */
    JSONObject executeSyncGET(String url, Map<String, String> headers);

    Bitmap executeSyncImageGET(String url);

    JSONObject executeSyncPOST(String url, Map<String, String> headers, JSONObject data);
}
