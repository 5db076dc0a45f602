/*
 * Builds the device request body in the constructor, in one pass: device and app facts come from
 * TMDevice and TDDeviceInfo, while the webview version and eight stats counters come from Storage.
 * Every value is read once. An object built before the counters change keeps the old values, so
 * build a new one for each request.
 */
package com.tapdaq.sdk.adnetworks.applovin.model.device;

import android.content.Context;

import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.model.TMModel;
import com.tapdaq.sdk.storage.Storage;

/**
 * The device request's body: the device, and the counts and durations of the earlier requests and
 * renders that the client stores.
 */
public class ALDeviceRequest extends TMModel {

    /**
     * Fixed for every request; the constructor sets neither of these two.
     */
    private String platform = "android";
    private String sdk_version = "6.3.0";
    private String package_name;
    private String app_version;
    private String model;
    private String brand;
    private String os;
    private String locale;
    private String idfa;
    private boolean dnt;
    private String webview_version;
    /**
     * Created with the object, so the constructor can fill its fields without a null check.
     */
    private Stats stats = new Stats();

    /**
     * Four pairs, each a count and a length: submit data, ad requests, postbacks and renders. Each
     * value is read from its own storage key.
     */
    private static class Stats {
        int submit_data_count;
        int submit_data_length;
        int ad_request_count;
        int ad_request_length;
        int postback_count;
        int postback_length;
        int render_ad_count;
        int render_ad_length;
    }

    public ALDeviceRequest(Context context) {
        Storage storage = new Storage(context);
        package_name = TMDevice.getBundleID(context);
        app_version = TMDevice.getBundleVersion(context);
        model = TMDevice.getDeviceModel();
        brand = TMDevice.getDeviceManufacturer();
        os = TMDevice.getDeviceOSVersion();
        locale = TMDevice.getLocale(context);
        idfa = TDDeviceInfo.getAdvertisementId(context);
        dnt = TMDevice.getLimitAdTracking();
        webview_version = storage.getString("WEBVIEW_VERSION");
        stats.submit_data_count = storage.getInt("AL_SUBMIT_DATA_COUNT");
        stats.submit_data_length = storage.getInt("AL_SUBMIT_DATA_LENGTH");
        stats.ad_request_count = storage.getInt("AL_AD_REQUEST_COUNT");
        stats.ad_request_length = storage.getInt("AL_AD_REQUEST_LENGTH");
        stats.postback_count = storage.getInt("AL_POSTBACK_COUNT");
        stats.postback_length = storage.getInt("AL_POSTBACK_LENGTH");
        stats.render_ad_count = storage.getInt("AL_RENDER_AD_COUNT");
        stats.render_ad_length = storage.getInt("AL_RENDER_AD_LENGTH");
    }
}
