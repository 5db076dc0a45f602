/*
 * Builds analytics JSON bodies for boot-up, impression and click events, forwards them to the
 * integration service, and turns the returned HTTP status into a boolean. Device and user details
 * are read from the Tapdaq singleton's properties each time a body is built, nested as deviceUser,
 * then device, then aspectRatio. Impression and click bodies share addAnalyticsData, and click
 * adds a clickId on top. A JSONException while building is logged, and the partly filled object is
 * still sent, so a body may lack the fields after the failing put.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    private final TapdaqAnalyticsIntegrationService integrationService = new TapdaqAnalyticsIntegrationServiceImpl();

    @Override
    public boolean bootUp() {
        final JSONObject analyticsJSONObject = new JSONObject();
        try {
            analyticsJSONObject.put("dateCreated", new Date().getTime());
            analyticsJSONObject.put("firstBootup", Tapdaq.tapdaq().properties().getIsFirstBootup());
            analyticsJSONObject.put("sdkIdentifier", "android-sdk_2.0.0");
            analyticsJSONObject.put("deviceUser", getDeviceUserJSON());
        } catch(JSONException e){
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", e);
        }
        // The boot-up body has no targeting or creative fields, only the timestamp, boot flag, SDK
        // identifier and device user.
        final int responseCode = integrationService.bootUp(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    @Override
    public boolean sendImpression(ImpressionData impressionData) {
        final JSONObject analyticsJSONObject = new JSONObject();
        try{
            addAnalyticsData(impressionData, analyticsJSONObject);
        } catch (JSONException e){
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", e);
        }
        final int responseCode = integrationService.sendImpression(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    @Override
    public boolean click(ClickData clickData) {
        final JSONObject analyticsJSONObject = new JSONObject();
        try{
            addAnalyticsData(clickData, analyticsJSONObject);
            // clickId is put after the shared fields, so if addAnalyticsData throws, the click
            // body is sent without a clickId as well.
            analyticsJSONObject.put("clickId", clickData.getClickId());
        } catch (JSONException e){
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", e);
        }
        final int responseCode = integrationService.click(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    private void addAnalyticsData(AnalyticsData analyticsData, JSONObject mainJSONObject) throws JSONException {
        mainJSONObject.put("advertiserId", Tapdaq.tapdaq().properties().getApplicationId());
        mainJSONObject.put("targetingId", analyticsData.getTargetingId());
        mainJSONObject.put("dateCreated", new Date().getTime());
        mainJSONObject.put("creativeId", analyticsData.getCreativeId());
        mainJSONObject.put("sdkIdentifier", "android-sdk_2.0.0");
        // The advert's aspect ratio is looked up from its creative type, while the device's own
        // ratio goes under deviceUser.device.aspectRatio.
        mainJSONObject.put("advertAspectRatio", getAdvertAspectRatioJSON(analyticsData));
        mainJSONObject.put("deviceUser", getDeviceUserJSON());
    }

    private JSONObject getDeviceUserJSON() throws JSONException {
        final JSONObject deviceUserJSON = new JSONObject();
        deviceUserJSON.put("identifier", Tapdaq.tapdaq().properties().getIdfa());
        deviceUserJSON.put("country", Tapdaq.tapdaq().properties().country());
        deviceUserJSON.put("locale", Tapdaq.tapdaq().properties().locale());
        deviceUserJSON.put("resolution", Tapdaq.tapdaq().properties().resolution());
        deviceUserJSON.put("device", getDeviceJSON());
        return deviceUserJSON;
    }

    private JSONObject getDeviceJSON() throws JSONException{
        final JSONObject deviceJSON = new JSONObject();
        // Joined as manufacturer, hyphen, model, both taken from android.os.Build.
        deviceJSON.put("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
        deviceJSON.put("operatingSystem", "android");
        deviceJSON.put("operatingSystemVersion", Tapdaq.tapdaq().properties().androidVersion());
        deviceJSON.put("aspectRatio",getDeviceAspectRatioJSON());
        return deviceJSON;
    }

    private JSONObject getDeviceAspectRatioJSON() throws JSONException{
        final JSONObject aspectRatioJSON = new JSONObject();
        aspectRatioJSON.put("height", Tapdaq.tapdaq().properties().getAspectRatioHeight());
        aspectRatioJSON.put("width", Tapdaq.tapdaq().properties().getAspectRatioWidth());
        return aspectRatioJSON;
    }

    private JSONObject getAdvertAspectRatioJSON(AnalyticsData analyticsData) throws JSONException {
        final JSONObject advertAspectRatio = new JSONObject();
        advertAspectRatio.put("height", CreativeAspectRatioService.getAspectRatioHeight(analyticsData.getCreativeType()));
        advertAspectRatio.put("width", CreativeAspectRatioService.getAspectRatioWidth(analyticsData.getCreativeType()));
        return advertAspectRatio;
    }

    /**
     * Any 2xx counts as success. The 0 the integration service returns for a failed request falls
     * outside this range, so 0 or 404 gives false and a warning, while 201 gives true.
     */
    private boolean isHttpOk(int responseCode){
        final boolean ok = 200 <= responseCode && 299 >= responseCode;
        if(!ok)
            Log.w("TAPDAQ", "Analytics http response code: " + responseCode);
        return ok;
    }

}
