/*
 * One network entry of the launch response, filled by deserialization and read through getters:
 * its name, its two credential sets and the ad formats with their placement tags.
 */
package com.tapdaq.sdk.model.launch;

import java.util.List;

/**
 * One network of the launch response: its credentials and the ad formats it serves.
 */
public class TMAdNetwork {

    private String network;
    private TMAdNetworkCredentials credentials;
    private List<TMAdFormat> ad_formats;

    public String getNetwork() {
        return network;
    }

    public TMAdNetworkCredentials getCredentials() {
        return credentials;
    }

    public List<TMAdFormat> getAd_formats() {
        return ad_formats;
    }
}
