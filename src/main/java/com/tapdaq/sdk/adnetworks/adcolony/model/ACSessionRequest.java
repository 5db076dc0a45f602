/*
 * The session body plus the impression id of the ad just shown.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

/**
 * The body of the request post sent when an ad is shown: the session and the new impression id.
 */
public class ACSessionRequest extends ACSession {

    private String impression_id;

    public ACSessionRequest(Context context, double session_time, String impression_id) {
        super(context, session_time);
        this.impression_id = impression_id;
    }
}
