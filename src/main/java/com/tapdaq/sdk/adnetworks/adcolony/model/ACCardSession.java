/*
 * Extends the playback body with end-card fields. The loading_* constructor parameters are stored
 * under html5_endcard_loading_* names, and those field names are what appear in the JSON.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

/**
 * The body of the continue post sent when the end card closes: a playback body with the end
 * card's loading and viewing times (seconds).
 */
public class ACCardSession extends ACVideoSession {

    private boolean html5_endcard_loading_started;
    private boolean html5_endcard_loading_ended;
    private double html5_endcard_loading_time;
    private boolean html5_endcard_loading_timeout;
    private double endcard_time_spent;
    private boolean endcard_dissolved;

    public ACCardSession(Context context, double session_time, int imp_count, boolean replay,
                         boolean loading_started, boolean loading_ended, double loading_time, boolean loading_timeout,
                         double endcard_time_spent, boolean endcard_dissolved, String impression_id) {
        // The parent stores the session, impression count, replay flag and impression id, so this
        // body carries every playback field too.
        super(context, session_time, imp_count, replay, impression_id);
        this.html5_endcard_loading_started = loading_started;
        this.html5_endcard_loading_ended = loading_ended;
        this.html5_endcard_loading_time = loading_time;
        this.html5_endcard_loading_timeout = loading_timeout;
        this.endcard_time_spent = endcard_time_spent;
        this.endcard_dissolved = endcard_dissolved;
    }
}
