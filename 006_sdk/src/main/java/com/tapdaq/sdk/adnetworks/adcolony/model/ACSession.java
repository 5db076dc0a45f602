package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The body of the session and install posts: the session that ACClient stored when it was built,
 * and the seconds since it started. The other posts' bodies add their own fields to it.
 */
public class ACSession {

    private String session_id;
    private int session_count;
    private double session_time;

    public ACSession(Context context, double session_time) {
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
        return (new Date().getTime() - start) / 1000.0;
    }

    public JSONObject getJSONObject() {
        try {
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            TLog.error(e);
            return new JSONObject();
        }
    }
}
