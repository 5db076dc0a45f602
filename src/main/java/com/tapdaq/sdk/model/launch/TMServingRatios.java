/*
 * Deserialized holder of one float, the mediation share, read through its getter.
 */
package com.tapdaq.sdk.model.launch;

/**
 * The probability that an ad is served by mediation.
 */
public class TMServingRatios {

    private float mediation;

    public float getMediation() {
        return mediation;
    }
}
