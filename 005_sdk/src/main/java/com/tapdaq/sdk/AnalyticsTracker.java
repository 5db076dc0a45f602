/*
 * Turns SDK events into analytics payloads and reports whether each send succeeded. Each track
 * method builds a JSONObject, either bootup data or the advert fields shared by impressions and
 * clicks, then passes it to its AnalyticsApi. The returned code goes through isSuccessResponse.
 * User and device data come from the SDK settings, nested as deviceUser, then device, then
 * aspectRatio. A JSONException while building is logged, and the partly filled object is still
 * sent.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

class AnalyticsTracker implements AnalyticsTrackerApi {

    /**
     * Always a new AnalyticsRequester, created in the constructor; nothing replaces it.
     */
    private final AnalyticsApi analyticsApi;

    AnalyticsTracker() {
        analyticsApi = new AnalyticsRequester();
    }

    @Override
    public boolean trackBootup(){
        JSONObject json = new JSONObject();
        try {
            // Whole seconds from milliseconds by integer division, e.g. 12345 ms becomes 12.
            json.put("dateCreated", System.currentTimeMillis() / 1000L);
            // The flag captured into the settings at init time, not a fresh preferences read.
            json.put("firstBootup", Tapdaq.tapdaq().getSettings().isFirstBootup());
            json.put("sdkIdentifier", "android-sdk_2.5.0");
            json.put("deviceUser", buildUserData());
        } catch (JSONException jsonEx) {
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", jsonEx);
        }

        int responseCode = analyticsApi.sendBootup(json);
        return isSuccessResponse(responseCode);
    }

    @Override
    public boolean trackImpression(DisplayEvent displayEvent) {
        JSONObject json = new JSONObject();
        try {
            fillAdvertFields(displayEvent, json);
        } catch (JSONException jsonEx) {
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", jsonEx);
        }

        int responseCode = analyticsApi.sendImpression(json);
        return isSuccessResponse(responseCode);
    }

    @Override
    public boolean trackClick(ClickEvent clickEvent) {
        JSONObject json = new JSONObject();
        try {
            fillAdvertFields(clickEvent, json);
            // Added after the shared fields, so if fillAdvertFields throws, clickId is missing
            // from the sent payload.
            json.put("clickId", clickEvent.getClickId());
        } catch (JSONException jsonEx) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", jsonEx);
        }

        int responseCode = analyticsApi.sendClick(json);
        return isSuccessResponse(responseCode);
    }

    private void fillAdvertFields(AdvertDetails advertDetails, JSONObject json) throws JSONException {
        json.put("advertiserId", advertDetails.getAdvertiserId());
        json.put("targetingId", advertDetails.getTargetingId());
        json.put("dateCreated", System.currentTimeMillis() / 1000L);
        json.put("creativeId", advertDetails.getCreativeId());
        json.put("sdkIdentifier", "android-sdk_2.5.0");
        json.put("advertAspectRatio", buildAspectRatio(advertDetails));
        json.put("deviceUser", buildUserData());
        // The key is omitted, rather than sent as null, when the event has no subscription.
        if (advertDetails.hasSubscriptionId()) {
            json.put("subscriptionId", advertDetails.getSubscriptionId());
        }
    }

    private JSONObject buildUserData() throws JSONException {
        JSONObject jsonData = new JSONObject();

        jsonData.put("identifier", Tapdaq.tapdaq().getSettings().getAdvertisingId());
        // Lower-cases with Locale.ENGLISH so the result does not vary with the device's default
        // locale.
        jsonData.put("country", Tapdaq.tapdaq().getSettings().getCountry().toLowerCase(Locale.ENGLISH));
        jsonData.put("locale", Tapdaq.tapdaq().getSettings().getLocale());
        jsonData.put("device", buildDeviceData());

        return jsonData;
    }

    private JSONObject buildDeviceData() throws JSONException {
        JSONObject jsonDevice = new JSONObject();

        // Sent as manufacturer and model joined by a hyphen.
        jsonDevice.put("deviceModel", android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
        jsonDevice.put("operatingSystem", "android");
        jsonDevice.put("operatingSystemVersion", Tapdaq.tapdaq().getSettings().getOsVersion());
        // The device screen's reduced aspect from settings, separate from the advert's own ratio
        // built by buildAspectRatio.
        jsonDevice.put("aspectRatio", buildScreenData());
        jsonDevice.put("resolution", Tapdaq.tapdaq().getSettings().getResolution());

        return jsonDevice;
    }

    private JSONObject buildScreenData() throws JSONException {
        JSONObject jsonScreen = new JSONObject();

        jsonScreen.put("height", Tapdaq.tapdaq().getSettings().getAspectHeight());
        jsonScreen.put("width", Tapdaq.tapdaq().getSettings().getAspectWidth());

        return jsonScreen;
    }

    /**
     * Splits the advert's aspect ratio into height and width through AspectRatios.
     */
    private JSONObject buildAspectRatio(AdvertDetails advertDetails) throws JSONException {
        JSONObject jsonAspect = new JSONObject();

        jsonAspect.put("height", AspectRatios.getHeight(advertDetails.getAspectRatio()));
        jsonAspect.put("width", AspectRatios.getWidth(advertDetails.getAspectRatio()));

        return jsonAspect;
    }

    /**
     * Inclusive 200 to 299 range. Since AnalyticsRequester only returns 200 or 0, a 0 logs a
     * warning and yields false.
     */
    private boolean isSuccessResponse(int responseCode) {
        boolean isSuccess = 200 <= responseCode && 299 >= responseCode;
        if (!isSuccess) {
            Log.w("TAPDAQ", "Analytics http response code: " + responseCode);
        }

        return isSuccess;
    }
}
