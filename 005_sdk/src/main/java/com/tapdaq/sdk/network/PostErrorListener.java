/*
 * Passes a failed POST request's Volley error on to the caller's response handler after logging
 * it; with a null handler the failure is just logged and then dropped.
 */
package com.tapdaq.sdk.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * ErrorListener for executePOST()
 */
class PostErrorListener implements Response.ErrorListener {

    final HttpClient client;
    final HttpClientBase.ResponseHandler handler;

    PostErrorListener(HttpClient client, HttpClientBase.ResponseHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("TAPDAQ", "FAILED");
        if (handler != null) {
            handler.onError(error);
        }
    }

}
