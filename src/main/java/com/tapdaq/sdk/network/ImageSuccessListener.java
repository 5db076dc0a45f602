/*
 * Adapts Volley's image listener to a ResponseImageHandler by forwarding each decoded bitmap.
 */
package com.tapdaq.sdk.network;

import android.graphics.Bitmap;

import com.android.volley.Response;

/**
 * Listener for executeImageGET(): hands the image to the handler.
 */
class ImageSuccessListener implements Response.Listener<Bitmap> {

    final HttpClient client;
    final HttpClientBase.ResponseImageHandler handler;

    ImageSuccessListener(HttpClient client, HttpClientBase.ResponseImageHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onResponse(Bitmap response) {
        // The bitmap is passed on unchanged; errors never reach this listener and need a separate
        // error listener.
        handler.onSuccess(response);
    }
}
