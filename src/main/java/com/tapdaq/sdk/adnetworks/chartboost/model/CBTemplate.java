/*
 * Holds one template URL; there is no setter, and the getter may return null.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model;

/**
 * A page template that the prefetch names, fetched from its URL and kept on the device.
 */
public class CBTemplate {

    private String url;

    public String getUrl() {
        return url;
    }
}
