/*
 * A Gson model of one zone; its ads default to an empty array when the key is absent.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model.response;

/**
 * One zone of the configure response: its uuid (the zone id of the credentials), its ads, and the
 * URL a shown ad's request is posted to.
 */
public class ACZone {

    public String uuid;
    /**
     * Starts empty, so a zone with no ads can still be looped over.
     */
    public ACAd[] ads = new ACAd[0];
    public Tracking tracking;

    public static class Tracking {
        public String request;
    }
}
