/*
 * Downloads an ad's creative image and, for a native ad, also its icon, using blocking requests
 * through HttpClient, and keeps the bitmaps in a memory LRU cache keyed by image URL. Each entry
 * pairs the bitmap with a count of how many cached ads use that URL. putInCache raises the count
 * and releaseFromCache lowers it, so an image shared by two ads stays until both are removed.
 * cache blocks the calling thread while the downloads and their retries run.
 */
package com.tapdaq.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Pair;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.network.HttpClient;

public final class CacheIntegrationServiceImpl implements CacheIntegrationService {

    /**
     * Maps image URL to a Pair of bitmap and use count; the LRU may still evict an entry by size
     * whatever its count is.
     */
    private LruCache imageCache;

    public CacheIntegrationServiceImpl() {
        // The cast binds before the divisions. For example, a 64 MiB heap limit gives 67108864 /
        // 1024 / 8 = 8192 kilobytes, as sizeOf counts each image in kilobytes.
        imageCache = new LruCache((int) Runtime.getRuntime().maxMemory() / 1024 / 8) {
            @Override
            protected int sizeOf(Object key, Object value) {
                // Counts each entry in whole kilobytes to match the limit set in the constructor,
                // so a bitmap under 1024 bytes counts as zero.
                return ((Pair<Bitmap, Integer>) value).first.getByteCount() / 1024;
            }
        };
    }

    @Override
    public boolean cache(Context context, Ad ad) {
        // The && short-circuits: when the creative image fails the icon is never fetched, and when
        // only the icon fails the creative image stays cached with its count already raised.
        if (!(cacheCreativeImage(context, ad.getCreative()) && cacheNativeIcon(context, ad))) {
            return false;
        }
        TLog.info("Ad image was cached successfully. creativeId=" + ad.getCreative().getCreativeId());
        return true;
    }

    private boolean cacheCreativeImage(Context context, Creative creative) {
        String imageUrl = creative.getImageUrl();
        Bitmap bitmap = HttpClient.getInstance(context).executeSyncImageGET(imageUrl);

        if (bitmap == null) {
            TLog.error("Caching of creative image failed. creativeId=" + creative.getCreativeId());
            Tapdaq.tapdaq().callbacks().didFailToReachServer();
            return false;
        }
        putInCache(imageUrl, bitmap);
        return true;
    }

    private boolean cacheNativeIcon(Context context, Ad ad) {
        if (ad instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) ad;
            String imageUrl = nativeAd.getIconUrl();
            Bitmap bitmap = HttpClient.getInstance(context).executeSyncImageGET(imageUrl);

            if (bitmap == null) {
                TLog.error("Caching of icon and hence the native ad failed. creativeId=" + nativeAd.getCreative().getCreativeId());
                Tapdaq.tapdaq().callbacks().didFailToReachServer();
                return false;
            }
            putInCache(imageUrl, bitmap);
        }
        return true;
    }

    /**
     * Each call adds one use and stores the newly fetched bitmap, replacing the old one. For
     * example, a second ad with the same URL turns the count from 1 to 2.
     */
    void putInCache(String key, Bitmap image) {
        Pair<Bitmap, Integer> cachedPair = (Pair<Bitmap, Integer>) imageCache.get(key);

        if (cachedPair == null) {
            imageCache.put(key, new Pair<>(image, 1));
        } else {
            imageCache.put(key, new Pair<>(image, cachedPair.second + 1));
        }
    }

    @Nullable
    public Bitmap fetchCachedImage(String imgUrl) {
        // Returns null for a URL that was never cached, has been released, or was evicted by the
        // LRU.
        Pair<Bitmap, Integer> cachedPair = (Pair<Bitmap, Integer>) imageCache.get(imgUrl);
        if (cachedPair != null)  {
            return cachedPair.first;
        } else {
            return null;
        }
    }

    /**
     * Releases the same URLs that cache stored, so one removeFromCache balances one successful
     * cache call for the same ad.
     */
    public void removeFromCache(Ad ad) {
        releaseFromCache(ad.getCreative().getImageUrl());

        if (ad instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) ad;
            releaseFromCache(nativeAd.getIconUrl());
        }
    }

    private void releaseFromCache(String key) {
        Pair<Bitmap, Integer> cachedPair = (Pair<Bitmap, Integer>) imageCache.get(key);

        if (cachedPair != null) {
            // A count of 2 becomes 1 and the bitmap stays; a count of 1 drops the entry entirely.
            if (cachedPair.second <= 1) {
                imageCache.remove(key);
            } else {
                imageCache.put(key, new Pair<>(cachedPair.first, cachedPair.second - 1));
            }
        }
    }
}
