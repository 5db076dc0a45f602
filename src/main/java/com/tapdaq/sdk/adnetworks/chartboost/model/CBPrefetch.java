/*
 * Holds the prefetch's cache assets; the getter may return null.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model;

/**
 * The prefetch response.
 */
public class CBPrefetch {

    private CBCacheAssets cache_assets;

    public CBCacheAssets getCache_assets() {
        return cache_assets;
    }
}
