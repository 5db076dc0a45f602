/*
 * Holds one network's name with its exploit and explore scores, as deserialized; the floats are 0
 * when the response leaves them out.
 */
package com.tapdaq.sdk.model.launch;

/**
 * A network's scores in the strategy of one ad format.
 */
public class TMAdNetworkSettings {

    private String network;
    private float exploit;
    private float explore;

    public String getNetwork() {
        return network;
    }

    public float getExploit() {
        return exploit;
    }

    public float getExplore() {
        return explore;
    }
}
