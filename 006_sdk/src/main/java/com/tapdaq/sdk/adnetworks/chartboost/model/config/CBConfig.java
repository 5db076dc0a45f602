package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body every request carries: the app, the device's encoded identity and a few device facts.
 * The other bodies add their own fields to it.
 */
public class CBConfig {

    private String app;
    private String identity;
    private String model;
    private String os;
    private String bundle;
    private String bundle_id;

    public CBConfig(Context ctx, String appId, String identity) {
        this.app = appId;
        this.identity = identity;
        this.model = TMDevice.getDeviceModel();
        this.os = TMDevice.getDeviceOS();
        this.bundle = TMDevice.getBundleVersion(ctx);
        this.bundle_id = TMDevice.getBundleID(ctx);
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
