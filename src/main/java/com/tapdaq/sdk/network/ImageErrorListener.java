/*
 * Hands a failed image request's Volley error straight to the caller's image handler without
 * logging; the handler is called unconditionally, so it must not be null.
 */
package com.tapdaq.sdk.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * ErrorListener for executeImageGET()
 */
class ImageErrorListener implements Response.ErrorListener {

    final HttpClient client;
    final HttpClientBase.ResponseImageHandler handler;

    ImageErrorListener(HttpClient client, HttpClientBase.ResponseImageHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        handler.onError(error);
    }
}
