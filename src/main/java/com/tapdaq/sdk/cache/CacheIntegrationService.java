/*
 * Declares the caching step for an ad's images, which reports success or failure.
 */
package com.tapdaq.sdk.cache;

import android.content.Context;

import com.tapdaq.sdk.ads.Ad;

public interface CacheIntegrationService {

    /** Downloads and keeps the ad's images; false when one could not be had. */
    boolean cache(Context context, Ad ad);
}
