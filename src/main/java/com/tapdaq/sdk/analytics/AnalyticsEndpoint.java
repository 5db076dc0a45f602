/*
 * Production and test analytics base URLs plus path suffixes; toString returns the raw string so
 * constants concatenate directly into URLs.
 */
package com.tapdaq.sdk.analytics;

enum AnalyticsEndpoint {

    BASE_URL("https://ads.adsdk.example/v2/analytics"),
    BASE_URL_TEST("http://test-ads.adsdk.example/v2/analytics"),

    BOOTUP("/bootup"),
    CLICK("/click"),
    IMPRESSION("/impression");

    private final String endpoint;

    AnalyticsEndpoint(String url) {
        this.endpoint = url;
    }

    @Override
    public String toString() {
        return endpoint;
    }
}
