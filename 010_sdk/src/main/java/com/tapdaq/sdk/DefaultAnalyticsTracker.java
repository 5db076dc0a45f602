/*
 * Builds JSON analytics payloads for app bootup, ad impressions and ad clicks, passes each to an
 * AnalyticsSender and turns the returned status into a boolean. Impression and click payloads
 * share the ad fields written by fillAdFields. Every payload nests a device-user object built from
 * the init params on the Tapdaq singleton, which getInitParams loads from storage if none are set
 * yet. A JSONException while building is only logged, and the partly filled object is still sent.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultAnalyticsTracker implements AnalyticsTracker {

    /**
     * Each tracker instance owns its own sender, so SdkInitializer and Tapdaq each hold a separate
     * HttpAnalyticsSender through their trackers.
     */
    private final AnalyticsSender sender = new HttpAnalyticsSender();

    @Override
    public boolean trackBootup() {
        JSONObject bootup = new JSONObject();
        try {
            // Unix time in whole seconds: the integer division drops the milliseconds, so
            // 1700000001500 ms becomes 1700000001.
            bootup.put("dateCreated", System.currentTimeMillis()/1000);
            bootup.put("firstBootup", Tapdaq.tapdaq().getInitParams().isFirstBootup());
            bootup.put("sdkIdentifier", "android-sdk_2.5.2");
            bootup.put("deviceUser", buildUserInfo());
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", e );
        }
        // This runs even when building failed above, so the body can lack every field after the
        // one that threw.
        int response = sender.sendBootup(bootup);
        return isSuccessCode(response);
    }

    @Override
    public boolean trackImpression(Impression impression) {
        JSONObject impressionJson = new JSONObject();
        try {
            fillAdFields(impression, impressionJson);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", e);
        }
        int response = sender.sendImpression(impressionJson);
        return isSuccessCode(response);
    }

    @Override
    public boolean trackClick(Click click) {
        JSONObject clickJson = new JSONObject();
        try {
            fillAdFields(click, clickJson);
            // clickId is written after the shared ad fields, so a JSONException inside
            // fillAdFields also leaves it out.
            clickJson.put("clickId", click.getClickId());
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", e);
        }
        int response  = sender.sendClick(clickJson);
        return isSuccessCode(response);
    }


    private void fillAdFields(AdCreative adCreative, JSONObject json) throws JSONException {
        json.put("advertiserId", adCreative.getAdvertiserId());
        json.put("targetingId", adCreative.getTargetingId());
        json.put("dateCreated", System.currentTimeMillis()/1000);
        json.put("creativeId", adCreative.getCreativeId());
        json.put("sdkIdentifier", "android-sdk_2.5.2");
        json.put("advertAspectRatio", buildAspectRatio(adCreative));
        json.put("deviceUser", buildUserInfo());
        // Without a subscription the key is left out entirely rather than written as null.
        if (adCreative.hasSubscription()) {
            json.put("subscriptionId", adCreative.getSubscriptionId());
        }
    }


    private JSONObject buildUserInfo() throws JSONException {
        JSONObject userInfo = new JSONObject();
        userInfo.put("identifier", Tapdaq.tapdaq().getInitParams().getDeviceUserId());
        // Lower-casing with Locale.ENGLISH keeps the result the same under any device locale, so
        // "GB" always becomes "gb".
        userInfo.put("country", Tapdaq.tapdaq().getInitParams().getCountry().toLowerCase(Locale.ENGLISH));
        userInfo.put("locale", Tapdaq.tapdaq().getInitParams().getLocale());
        userInfo.put("device", buildDeviceInfo());
        return userInfo;
    }

    private JSONObject buildDeviceInfo() throws JSONException {
        JSONObject contents = new JSONObject();
        // The manufacturer and model are joined with a hyphen, so manufacturer "M" and model "X1"
        // give "M-X1".
        contents.put("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
        contents.put("operatingSystem", "android");
        contents.put("operatingSystemVersion", Tapdaq.tapdaq().getInitParams().getOsVersion());
        // Despite the key name, this holds the screen height and width from the init params, not a
        // ratio.
        contents.put("aspectRatio", buildScreenInfo());
        contents.put("resolution", Tapdaq.tapdaq().getInitParams().getResolution());
        return contents;
    }

    private JSONObject buildScreenInfo() throws JSONException {
        JSONObject contents = new JSONObject();
        contents.put("height", Tapdaq.tapdaq().getInitParams().getScreenHeight());
        contents.put("width", Tapdaq.tapdaq().getInitParams().getScreenWidth());
        return contents;
    }

    private JSONObject buildAspectRatio(AdCreative adCreative) throws JSONException {
        JSONObject sizeObject = new JSONObject();
        // AspectRatios turns the creative's aspect ratio into the height and width written here,
        // the same shape as the screen object.
        sizeObject.put("height", AspectRatios.getHeight(adCreative.getAspectRatio()));
        sizeObject.put("width", AspectRatios.getWidth(adCreative.getAspectRatio()));
        return sizeObject;
    }

    /**
     * Only 2xx counts as success. HttpAnalyticsSender reports either 200 or 0, so a failed post
     * arrives here as 0 and logs a warning.
     */
    private boolean isSuccessCode(int code) {
        boolean success = code >= 200 && code <= 299;
        if (!success) {
            Log.w("TAPDAQ", "Analytics http response code: " + code);
        }
        return success;
    }
}
