/*
 * Holds two bases and two paths as text. toString returns that text, so joining a base and a path
 * as strings gives an endpoint.
 */
package com.tapdaq.sdk.ads;

/**
 * The ad server's queue endpoints; the base is chosen by Tapdaq.TESTING().
 */
public enum AdUrls {
    BASE("https://ads.adsdk.example/v2"),
    TEST_BASE("http://test-ads.adsdk.example/v2"),
    URL_FETCH_QUEUE_IDS("/queueids"),
    URL_FETCH_ADS("/queue");

    private final String value;

    AdUrls(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
