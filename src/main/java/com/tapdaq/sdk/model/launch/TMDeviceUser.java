/*
 * Gathers device facts once, in the constructor, from TDDeviceInfo, TMDevice and stored settings,
 * so every value reflects the moment the object is built, e.g. the orientation at launch time.
 */
package com.tapdaq.sdk.model.launch;

import android.content.Context;

import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.storage.Storage;

/**
 * The device and its user as the server is told of them; the init task stores the advertising id
 * and the tracking flag before the launch.
 */
public class TMDeviceUser {

    private String advertising_id;
    private boolean limit_ad_tracking;
    private String device_model;
    private String os_version;
    private String locale;
    private String orientation;

    public TMDeviceUser(Context context) {
        advertising_id = TDDeviceInfo.getAdvertisementId(context);
        // The flag comes from Storage rather than from a live lookup, so it is whatever was last
        // stored under this key.
        limit_ad_tracking = new Storage(context).getBoolean("Limit_Ad_Tracking");
        device_model = TMDevice.getDeviceName();
        os_version = TMDevice.getDeviceOSVersion();
        locale = TMDevice.getLocale(context);
        orientation = TMDevice.getDeviceOrientation(context);
    }
}
