/*
 * The session body plus the impression count, the replay flag and the impression id.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

/**
 * The body of the playback posts (progress, skip, engagement, card shown, replay): the session,
 * the session's impression count, whether this is a replay, and the impression id.
 */
public class ACVideoSession extends ACSession {

    private int imp_count;
    private boolean replay;
    /**
     * Ties every playback post of one showing together.
     */
    private String impression_id;

    public ACVideoSession(Context context, double session_time, int imp_count, boolean replay, String impression_id) {
        super(context, session_time);
        this.imp_count = imp_count;
        this.replay = replay;
        this.impression_id = impression_id;
    }
}
