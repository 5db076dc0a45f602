/*
 * Downloads an ad creative's image over HTTP and attaches the decoded bitmap to the creative.
 * cache returns true on success and logs and returns false on an IOException or when decoding
 * yields null. fetchBitmapFromUrl opens a fresh client for each call, and fetch returns the
 * response body stream.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class CacheIntegrationServiceImpl implements CacheIntegrationService
{
    @Override
    public boolean cache(Ad ad) {
        Creative creative = ad.getCreative();

        Bitmap image;
        try {
            image = fetchBitmapFromUrl(creative.getImageUrl());
        } catch (IOException e) {
            Log.e("TAPDAQ", "Caching failed. creativeId=" + creative.getCreativeId(), e);
            return false;
        }

        if (image == null) {
            Log.e("TAPDAQ", "Caching failed because image is missing. creativeId=" + creative.getCreativeId());
            return false;
        } else {
            Log.i("TAPDAQ", "Ad was cached successfully. creativeId=" + creative.getCreativeId());
            creative.setImage(image);
            return true;
        }
    }

    public Bitmap fetchBitmapFromUrl(String url) throws IOException {
        HttpClient httpClient = getNewHttpClient();
        try {
            InputStream inputStream = fetch(httpClient, url);
            try {
                // decodeStream returns null for data it cannot decode, which cache treats as a
                // failure rather than an exception.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                // The stream is closed before the outer finally shuts the connection manager down,
                // so they are released in that order.
                inputStream.close();
            }
        } finally {
            // Runs even when execute or decoding throws, so each call's client is shut down
            // whatever happens.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs the request on the given client (a new one for every request) and returns the response
     * body stream.
     */
    private InputStream fetch(HttpClient httpClient, String urlString) throws IOException {
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }

    private HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
