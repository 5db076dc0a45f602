package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;

/**
 * Class of methods instantiated by user to handle events
 */
public class TapdaqCallbacks {
    /**
     * Called when Tapdaq receives a landscape interstitial in the cache.
     */
    public void hasLandscapeInterstitialAvailable() {
    }

    /**
     * Called when Tapdaq receives a portrait interstitial in the cache.
     */
    public void hasPortraitInterstitialAvailable() {
    }

    /**
     * Called when Tapdaq receives no landscape adverts in the cache.
     */
    public void hasNoLandscapeInterstitialAvailable() {
    }

    /**
     * Called when Tapdaq receives no portrait adverts in the cache.
     */
    public void hasNoPortraitInterstitialAvailable() {
    }

    /**
     * Called when Tapdaq displays an interstitial (immediately before display).
     */
    public void willDisplayInterstitial() {
    }

    /**
     * Called when Tapdaq displays an interstitial (immediately after display).
     */
    public void didDisplayInterstitial() {
    }

    /**
     * Called when Tapdaq does not display an interstitial.
     */
    public void didFailToDisplayInterstitial() {
    }

    /**
     * Callback when the Tapdaq content view is closed.
     */
    public void didCloseInterstitial() {
    }

    /**
     * Callback when the Tapdaq content has been clicked.
     */
    public void didClickInterstitial() {
    }

    /**
     * Called when Tapdaq receives no native ads in the cache.
     */
    public void hasNoAdsAvailable(NativeAspectRatio aspectRatio, NativeSize size) {
    }

    /**
     * Called when Tapdaq receives no native ads in the cache.
     */
    @Deprecated
    public void hasNoAdsAvailable(CreativeType creativeType) {
    }

    /**
     * Called when Tapdaq receives native ads in the cache.
     */
    public void hasAdsAvailable(NativeAspectRatio aspectRatio, NativeSize size) {
    }

    /**
     * Called when Tapdaq receives native ads in the cache.
     */
    @Deprecated
    public void hasAdsAvailable(CreativeType creativeType) {
    }

    /**
     * Called when Tapdaq does not connect to the server.
     */
    public void didFailToReachServer() {
    }

}
