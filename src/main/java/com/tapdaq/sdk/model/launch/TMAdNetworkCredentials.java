/*
 * Read-only holder, filled by deserialization, that pairs two TMNetworkCredentials objects for one
 * network.
 */
package com.tapdaq.sdk.model.launch;

/**
 * A network's two sets of keys: the publisher's own and Tapdaq's.
 */
public class TMAdNetworkCredentials {

    private TMNetworkCredentials publisher;
    private TMNetworkCredentials tapdaq;

    public TMNetworkCredentials getPublisher() {
        return publisher;
    }

    public TMNetworkCredentials getTapdaq() {
        return tapdaq;
    }
}
