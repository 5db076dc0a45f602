/*
 * Downloads an ad's creative image and, for native ads, its icon, decodes each one into a Bitmap,
 * and stores it in the Tapdaq image cache keyed by its URL. cache() reports success only when
 * every needed image was stored, and the icon is never fetched if the creative image fails.
 * fetch() retries network failures and some statuses every 10 seconds without limit, so a call can
 * block its thread for a long time.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class CacheIntegrationServiceImpl implements CacheIntegrationService {
    @Override
    public boolean cache(Ad ad) {
        boolean cacheSucceeded = cacheCreativeImage(ad.getCreative()) && cacheIconIfNecessary(ad);
        if (!cacheSucceeded) return false;

        Log.i("TAPDAQ", "Ad image was cached successfully. creativeId=" + ad.getCreative().getCreativeId());
        return true;
    }

    private boolean cacheCreativeImage(Creative creative) {
        String imageUrl = creative.getImageUrl();
        Bitmap image = fetchBitmapFromUrl(imageUrl);
        if (image == null) {
            Log.e("TAPDAQ", "Caching of creative image failed. creativeId=" + creative.getCreativeId());
            return false;
        }
        // AdQueue later looks the image up again by this same URL.
        Tapdaq.tapdaq().addImageToCache(imageUrl, image);
        return true;
    }

    private boolean cacheIconIfNecessary(Ad ad) {
        if (ad instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) ad;
            String iconUrl = nativeAd.getIconUrl();
            Bitmap icon = fetchBitmapFromUrl(iconUrl);
            if (icon == null) {
                Log.e("TAPDAQ", "Caching of icon and hence the native ad failed. creativeId=" + nativeAd.getCreative().getCreativeId());
                return false;
            }
            Tapdaq.tapdaq().addImageToCache(iconUrl, icon);
        }
        return true;
    }


    /**
     * BitmapFactory.decodeStream returns null when the body cannot be decoded, so an error page
     * from fetch ends as a null bitmap and a failed cache. A stream that cannot be opened also
     * gives null. A failure to close is only logged.
     */
    @Nullable
    public Bitmap fetchBitmapFromUrl(String url) {
        HttpResponse response = fetch(url);
        InputStream inputStream;
        try {
            inputStream = response.getEntity().getContent();
        } catch (IOException e) {
            Log.w("TAPDAQ", "Failed when converting cache return.");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            Log.w("TAPDAQ", "Failed when closing cache return.");
        }
        return bitmap;
    }

    /**
     * A new DefaultHttpClient is built for each attempt, and each retry is a recursive call made
     * after a 10-second wait.
     */
    private HttpResponse fetch(String urlString) {
        try {
            HttpResponse response = getNewHttpClient().execute(new HttpGet(urlString));
            // Any status other than OK, a client error or a server issue is retried every 10
            // seconds, with no limit. Client-error and server-issue responses are returned as they
            // are.
            if (!TapdaqUtil.isHttpOk(response.getStatusLine()) && !TapdaqUtil.isHavingServerIssues(response.getStatusLine())
                    && response.getStatusLine().getStatusCode() < 400) {
                Log.w("TAPDAQ", "Failed when attempting to cache. Retrying (will repeat every 10 seconds)");
                TapdaqUtil.wait(10000);
                return fetch(urlString);
            }
            return response;
        } catch (IOException e) {
            // An IOException means no response came back at all, and the failure callback fires on
            // every such attempt before the retry.
            Tapdaq.tapdaq().callbacks().didFailToReachServer();
            Log.w("TAPDAQ", "Failed to reach server for caching. Retrying (will repeat every 10 seconds)");
            TapdaqUtil.wait(10000);
            return fetch(urlString);
        }
    }

    private HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
