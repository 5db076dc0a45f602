/*
 * Deserialized holder of the single exploit value of a format's trade-off.
 */
package com.tapdaq.sdk.model.launch;

/**
 * The probability that the network with the highest exploit score is taken.
 */
public class TMTradeOff {

    private float exploit;

    public float getExploit() {
        return exploit;
    }
}
