/*
 * The base of every post body. It snapshots the stored session id and count when built, so it must
 * be built after the session is stored. getSessionTime gives the seconds since the stored start.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

import com.tapdaq.sdk.model.TMModel;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.Date;

/**
 * The body of the session and install posts: the session that ACClient stored when it was built,
 * and the seconds since it started. The other posts' bodies add their own fields to it.
 */
public class ACSession extends TMModel {

    private String session_id;
    private int session_count;
    private double session_time;

    public ACSession(Context context, double session_time) {
        // Storage is read on every construction; a body keeps the values of that moment.
        StorageBase storage = new Storage(context);
        this.session_id = storage.getString("AC_SESSION_ID");
        this.session_count = storage.getInt("AC_SESSION_COUNT");
        this.session_time = session_time;
    }

    /**
     * Seconds since the stored session start, for example 2.5 for 2500 ms.
     */
    public static double getSessionTime(Context context) {
        long start = new Storage(context).getLong("AC_SESSION_START");
        // Dividing by 1000.0 keeps the fraction, where integer division would drop it.
        return (new Date().getTime() - start) / 1000.0;
    }
}
