/*
 * Deserialized holder of one float share, read through its getter.
 */
package com.tapdaq.sdk.model.launch;

/**
 * The share of traffic that uses Tapdaq's keys rather than the publisher's.
 */
public class TMTraffic {

    private float tapdaq;

    public float getTapdaq() {
        return tapdaq;
    }
}
