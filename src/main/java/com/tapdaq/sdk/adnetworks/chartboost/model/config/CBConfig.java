/*
 * Collects the fields that every request body shares; each subclass calls this constructor first
 * and then sets its own fields. The device model, the OS and the app's version and id are read at
 * construction, so each object holds the values of that moment.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.config;

import android.content.Context;

import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.model.TMModel;

/**
 * The body every request carries: the app, the device's encoded identity and a few device facts.
 * The other bodies add their own fields to it.
 */
public class CBConfig extends TMModel {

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
}
