/*
 * Keeps a display count for each creative and promotion pair in Storage, read and written by key.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

/**
 * Counts the displays of each advert (its creative in its promotion) in the SDK's storage, so the
 * count outlives the process; the promo stats report it.
 */
public class TMFrequencyTracker {

    private final StorageBase mStorage;

    public TMFrequencyTracker(Context context) {
        mStorage = new Storage(context);
    }

    public void addDisplay(TMAd ad) {
        // Reads the count and then writes it back one higher, so the first display stores 1.
        mStorage.putInt(getKey(ad), getFrequencyCount(ad) + 1);
    }

    public int getFrequencyCount(TMAd ad) {
        // A missing key counts as 0.
        return mStorage.contains(getKey(ad)) ? mStorage.getInt(getKey(ad)) : 0;
    }

    private String getKey(TMAd ad) {
        // For creative c1 and promotion p9, the key is "FrequencyCount;c1;p9".
        return "FrequencyCount;" + ad.getCreativeId() + ";" + ad.getPromotionId();
    }
}
