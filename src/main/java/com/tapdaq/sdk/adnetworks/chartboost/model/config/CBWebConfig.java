/*
 * Adds the device's cache assets to the shared body; it takes an Activity, although the parent
 * only needs a Context.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.app.Activity;

import com.tapdaq.sdk.adnetworks.chartboost.model.CBCacheAssets;

/**
 * The body of the prefetch and ad requests: what the device already keeps, or null.
 */
public class CBWebConfig extends CBConfig {

    private CBCacheAssets cache_assets;

    public CBWebConfig(Activity activity, String appId, String identity, CBCacheAssets cacheAssets) {
        super(activity, appId, identity);
        this.cache_assets = cacheAssets;
    }
}
