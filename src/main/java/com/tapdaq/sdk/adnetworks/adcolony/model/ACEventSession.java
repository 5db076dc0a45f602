/*
 * The session body plus the event the page named and a count.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

/**
 * The body of the custom-event post: the session and the event the page named.
 */
public class ACEventSession extends ACSession {

    private String event;
    private int count;

    public ACEventSession(Context context, String event, int count, double session_time) {
        super(context, session_time);
        this.event = event;
        this.count = count;
    }
}
