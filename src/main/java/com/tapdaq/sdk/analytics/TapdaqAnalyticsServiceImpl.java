/*
 * Turns each analytics event into a JSON body and posts it through one HttpAnalyticsTransport,
 * built when the service is created. bootUp, sendImpression and click each fill a fresh
 * JSONObject, pass it to the matching transport method and return true only for a 2xx status.
 * Impressions and clicks share populateCommonFields, which nests a creative aspect-ratio object
 * and a device-user object; the device-user object nests a device object, which in turn nests the
 * device aspect ratio. If filling throws a JSONException, the error is logged and the partly
 * filled body is still sent.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;
import android.os.Build;

import com.tapdaq.sdk.CreativeAspectRatioService;
import com.tapdaq.sdk.TapdaqSharedPreferencesKeys;
import com.tapdaq.sdk.analytics.model.AnalyticsData;
import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import static com.tapdaq.sdk.analytics.AnalyticsJSONKeys.*;

/**
 * Builds the JSON body for each event and judges success from the transport's status code.
 */
public final class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    /**
     * Created once per service; AnalyticsSendTask builds a new service, and so a new transport,
     * for each task.
     */
    private final AnalyticsTransport analyticsTransport;

    public TapdaqAnalyticsServiceImpl(Context context, String appID, String clientKey) {
        // The app ID and client key go only to the transport; every public method takes its own
        // context per call.
        this.analyticsTransport = new HttpAnalyticsTransport(context, appID, clientKey);
    }

    @Override
    public boolean bootUp(Context context) {
        JSONObject data = new JSONObject();
        try {
            // Seconds, not milliseconds: 5,999 ms becomes 5.
            data.put(DATE, System.currentTimeMillis() / 1000L);
                Storage storage = new Storage(context);
                // The first bootup is the one that finds no "isFirstBootup" key; it writes the
                // key, so later ones send false.
                boolean isFirstBootUp = !storage.contains(TapdaqSharedPreferencesKeys.IS_FIRST_BOOTUP);
                if (isFirstBootUp) {
                    // Only the presence of the key is checked by contains, so the stored false
                    // value is never read here.
                    storage.putBoolean(TapdaqSharedPreferencesKeys.IS_FIRST_BOOTUP, false);
                }
                data.put(FIRST_BOOTUP, isFirstBootUp);

            data.put(SDK_IDENTIFIER, VALUE_SDK_IDENTIFIER);
            // The same device-user object is sent with impressions and clicks.
            data.put(DEVICE_USER, buildDeviceUserJson(context));
        } catch (JSONException e) {
            // Fields put before the failure stay in the body, which is still sent below.
            TLog.error("Something went wrong while creating bootUp JSON for analytics!", e);
        }

        // A status of 0 from the transport means no result and counts as a failure.
        int code = this.analyticsTransport.sendBootUp(data);
        return isSuccessfulResponse(code);
    }

    @Override
    public boolean sendImpression(Context context, ImpressionData impressionData) {
        JSONObject data = new JSONObject();
        try {
            // Impressions carry only the common fields.
            populateCommonFields(context, impressionData, data);
        } catch (JSONException e) {
            TLog.error("Something went wrong while creating impression JSON for analytics!", e);
        }

        int code = this.analyticsTransport.sendImpression(data);
        return isSuccessfulResponse(code);
    }

    @Override
    public boolean click(Context context, ClickData clickData) {
        JSONObject data = new JSONObject();
        try {
            populateCommonFields(context, clickData, data);
            // Shares the try block with the common fields, so if they throw, the click ID is left
            // out too.
            data.put(CLICK_ID, clickData.getClickId());
        } catch (JSONException e) {
            TLog.error("Something went wrong while creating click JSON for analytics!", e);
        }

        int code = this.analyticsTransport.sendClick(data);
        return isSuccessfulResponse(code);
    }

    /**
     * Every field is always written except the subscription ID, which is added only when present.
     */
    private void populateCommonFields(Context context, AnalyticsData analyticsData, JSONObject data) throws JSONException {
        data.put(APPLICATION_ID, analyticsData.getApplicationId());
        data.put(TARGETING_ID, analyticsData.getTargetingId());
        // The time comes from this send attempt, not from when the event happened, so a retried
        // event carries the time of its retry.
        data.put(DATE, System.currentTimeMillis() / 1000L);
        data.put(CREATIVE_ID, analyticsData.getCreativeId());
        data.put(SDK_IDENTIFIER, VALUE_SDK_IDENTIFIER);

        // The creative's aspect ratio depends on its creative type, while the device's ratio sits
        // inside the device-user object.
        data.put(ASPECT_RATIO_AD, buildCreativeAspectRatioJson(context, analyticsData));
        data.put(DEVICE_USER, buildDeviceUserJson(context));

        // A subscription ID stored as "null" is read back as null, so such an event omits this
        // field.
        if (analyticsData.hasSubscriptionId()) {
            data.put(SUBSCRIPTION_ID, analyticsData.getSubscriptionId());
        }
    }

    private JSONObject buildDeviceUserJson(Context context) throws JSONException {
        JSONObject data = new JSONObject();
        data.put(IDFA, TDDeviceInfo.getAdvertisementId(context));
        // The country is sent lower-cased.
        data.put(COUNTRY, TDDeviceInfo.getCountry(context).toLowerCase());
        data.put(LOCALE, TDDeviceInfo.getLocale(context));

        data.put(DEVICE, buildDeviceJson(context));

        return data;
    }

    private JSONObject buildDeviceJson(Context context) throws JSONException {
        JSONObject data = new JSONObject();

        // Sent as "<manufacturer>-<model>".
        data.put(DEVICE_MODEL, Build.MANUFACTURER + "-" + Build.MODEL);
        data.put(OS, VALUE_OS);
        data.put(OS_VERSION, TDDeviceInfo.getAndroidVersion());

        // Nested under the device, apart from the resolution that follows.
        data.put(ASPECT_RATIO_DEVICE, buildAspectRatioJson(context));

        data.put(RESOLUTION, TDDeviceInfo.getResolution(context));

        return data;
    }

    private JSONObject buildAspectRatioJson(Context context) throws JSONException {
        JSONObject data = new JSONObject();

        data.put(ASPECT_RATIO_DEVICE_HEIGHT, TDDeviceInfo.getAspectRatioHeight(context));
        data.put(ASPECT_RATIO_DEVICE_WIDTH, TDDeviceInfo.getAspectRatioWidth(context));

        return data;
    }

    private JSONObject buildCreativeAspectRatioJson(Context context, AnalyticsData analyticsData) throws JSONException {
        JSONObject data = new JSONObject();

        // Height and width are looked up separately, each by the same creative type.
        data.put(ASPECT_RATIO_AD_HEIGHT, CreativeAspectRatioService.getAspectRatioHeight(context, analyticsData.getCreativeType()));
        data.put(ASPECT_RATIO_AD_WIDTH, CreativeAspectRatioService.getAspectRatioWidth(context, analyticsData.getCreativeType()));

        return data;
    }

    /**
     * Only 200 through 299 count as success. For example, 0 or 300 fail and are logged.
     */
    private boolean isSuccessfulResponse(int responseCode) {
        // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so 204 passes and 199 fails.
        boolean success = HttpURLConnection.HTTP_OK <= responseCode && HttpURLConnection.HTTP_MULT_CHOICE > responseCode;
        if (!success) {
            // Only failures are logged, with the raw code.
            TLog.warning("Analytics http response code: " + responseCode);
        }
        return success;
    }
}
