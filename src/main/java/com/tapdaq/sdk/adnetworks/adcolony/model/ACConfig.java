/*
 * Unlike the other bodies, this one measures the session seconds itself when it is built.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

import java.util.HashMap;

/**
 * The body of the configure post: the session, the app and zone ids, and per zone the ad uuids
 * still queued, playing and already played.
 */
public class ACConfig extends ACSession {

    private String app_id;
    private String zone_id;
    /**
     * Keyed per zone, each value is an array of ad uuids.
     */
    private HashMap<String, String[]> queue;
    private HashMap<String, String[]> playing;
    private HashMap<String, String[]> history;

    public ACConfig(Context context, String app_id, String zone_id, HashMap<String, String[]> queue,
                    HashMap<String, String[]> playing, HashMap<String, String[]> history) {
        // The session time is taken now, so the body reflects when it was built, not when it is
        // sent.
        super(context, getSessionTime(context));
        this.app_id = app_id;
        this.zone_id = zone_id;
        this.queue = queue;
        this.playing = playing;
        this.history = history;
    }
}
