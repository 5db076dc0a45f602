/*
 * Makes the ad network's HTTP calls: device registration, ad requests, and tracking for
 * impressions, completions, clicks, rewards and events. requestDevice saves a device token and IDs
 * in storage. requestAd later sends those IDs, along with session and lifetime impression counts
 * that requestImpression keeps up to date. Responses arrive on HttpClientBase.ResponseHandler
 * callbacks. These cache the latest ad in mAd or mRewardAd and notify the adapter listener, the
 * listener handler or a TaskHandler. Request counts and timings are also written to storage.
 */
package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.applovin.model.ad.ALAd;
import com.tapdaq.sdk.adnetworks.applovin.model.ad.ALVidReward;
import com.tapdaq.sdk.adnetworks.applovin.model.device.ALDevice;
import com.tapdaq.sdk.adnetworks.applovin.model.device.ALDeviceRequest;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMServiceErrorHandler;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.TMWebviewInfo;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class ALClient {

    private static final String RT_BASE_URL = "https://rt.applovin.com/";
    private static final String PROD_BASE_URL = "https://prod-a.applovin.com";
    private static final String DEVICE_URL = "https://d.applovin.com/";
    private static final String AD_URL = "https://a.applovin.com/2.0/ad?";

    private ALDevice mDevice;
    private TMListenerHandler mListenerHandler;
    private TMAdapter.AdapterListener mAdapterListener;

    /**
     * Latest filled non-reward ad, video or interstitial. Each such response replaces it, while a
     * failed request leaves it unchanged.
     */
    private ALAd mAd;
    private ALAd mRewardAd;

    ALAd getAd()
    {
        return mAd;
    }

    ALAd getRewardAd()
    {
        return mRewardAd;
    }

    ALClient(Context ctx) {

        // Reset session impressions
        new Storage(ctx).putInt("AL_SESSION_IMPRESSIONS", 0);
    }

    public void setAdapterListener(TMAdapter.AdapterListener listener)
    {
        mAdapterListener = listener;
    }

    TMAdapter.AdapterListener getAdapterListener()
    {
        return mAdapterListener;
    }

    public void setListenerHandler(TMListenerHandler handler)
    {
        mListenerHandler = handler;
    }

    void requestDevice(final Activity activity, String apiKey)
    {
        final long submitDataStartTime = new Date().getTime();

        String url = String.format(Locale.getDefault(), "%sdevice?api_key=%s", DEVICE_URL, apiKey);
        final Storage storage = new Storage(activity);
        String deviceToken = storage.getString("AL_DEVICE_TOKEN");
        // A saved device token takes precedence, so after the first success the URL carries
        // device_token instead of api_key.
        if (deviceToken != null)
        {
            url = String.format(Locale.getDefault(), "%sdevice?device_token=%s", DEVICE_URL, deviceToken);

        }
        // Incremented before any response arrives, so it counts attempts, not successes.
        storage.putInt("AL_SUBMIT_DATA_COUNT", storage.getInt("AL_SUBMIT_DATA_COUNT") + 1);

        ALDeviceRequest data = new ALDeviceRequest(activity);

        TClient.getInstance().executePOST(url, null, data.getJSONObject(), new HttpClientBase.ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response)
            {
                try {

                    Gson gson = new Gson();
                    mDevice = gson.fromJson(response.toString(), ALDevice.class);
                    // Only the first result is used, and a response with no results is treated as
                    // a failure.
                    if (mDevice != null && mDevice.results != null && mDevice.results.length > 0)
                    {
                        storage.putString("AL_DEVICE_TOKEN", mDevice.results[0].device_token);
                        storage.putString("AL_APP_ID", mDevice.results[0].app_id);
                        storage.putString("AL_DEVICE_ID", mDevice.results[0].device_id);
                        TLog.debug("AL DEVICE Success");
                        if (mAdapterListener != null)
                        {
                            mAdapterListener.onInitSuccess(activity, 4);
                        }

                    } else {
                        TLog.debug("AL DEVICE incomplete");
                        // Calls the handler's own onError, so an incomplete response reports init
                        // failure. Execution then continues, and the submit length is still
                        // stored.
                        onError(new Exception());
                    }

                    // Elapsed milliseconds from the start of requestDevice to this callback.
                    int submitDataLength = (int) (new Date().getTime() - submitDataStartTime);
                    storage.putInt("AL_SUBMIT_DATA_LENGTH", submitDataLength);

                } catch (Exception e) {
                     onError(e);
                }
            }

            @Override
            public void onError(Exception e)
            {
                TLog.debug("AL DEVICE Failed");
                if (mAdapterListener != null)
                {
                    // For the incomplete-response case the exception has no message, so the
                    // TMAdError message is null.
                    mAdapterListener.onInitFailure(activity, 4, new TMAdError(0, e.getMessage()));
                }
            }
        });
    }


    void requestAd(final Activity activity, final String placement, final TMAdListenerBase listener,
                   String api_key, final String versionId, final boolean reward, final TaskHandler handler)
    {
        final long requestStartTime = new Date().getTime();

        final StorageBase storage = new Storage(activity);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("accept", "custom_size,launch_app,video");
        params.put("api_did", storage.getString("AL_DEVICE_ID"));
        params.put("country_code", "");
        params.put("size", "INTER");
        params.put("carrier", "");
        params.put("preloading", "true");
        params.put("idfa", TDDeviceInfo.getAdvertisementId(activity));
        params.put("wvvc", Integer.toString(TMWebviewInfo.getVersionCode(activity)));
        params.put("dy", TMDevice.getDeviceHeight(activity));
        params.put("format", "json");
        params.put("orientation_lock", TMDevice.getDeviceOrientation(activity));
        // The reward flag picks "VIDEOA", the same ad_type the response handler checks to route
        // the ad into mRewardAd.
        params.put("require", reward ? "VIDEOA" : "REGULAR");
        params.put("etf", "");
        params.put("sdk_key", api_key);
        params.put("v1", "false");
        params.put("fvr", "");
        // The session impression count, reset by the constructor and raised by requestImpression.
        params.put("si", Integer.toString(storage.getInt("AL_SESSION_IMPRESSIONS")));
        params.put("dnt", TMDevice.getLimitAdTracking() ? "true" : "false");
        params.put("dx", TMDevice.getDeviceWidth(activity));
        params.put("locale", TMDevice.getLocale(activity));
        params.put("revision", TMDevice.getDeviceCodename());
        params.put("ia", Long.toString(storage.getLong("FIRST_BOOT_TIME")));
        params.put("li", Integer.toString(storage.getInt("AL_LIFE_IMPRESSIONS")));
        params.put("os", TMDevice.getDeviceOSVersion());
        params.put("tz_offset", Float.toString(TMDevice.getTimezoneOffset()));
        params.put("platform", "android");
        params.put("network", "wifi");
        // Putting "etf" again keeps it at its first position in the LinkedHashMap, so the query
        // has a single etf entry.
        params.put("etf", "");
        params.put("app_version", TMDevice.getBundleVersion(activity));
        params.put("brand", TMDevice.getDeviceManufacturer());
        params.put("sdk_version", "6.3.0");
        params.put("ntf", "wifi");
        params.put("v2", "true");
        params.put("vz", storage.getString("AL_APP_ID"));
        params.put("model", TMDevice.getDeviceModel());

        // AD_URL already ends with "?", so the encoded parameters are appended directly.
        String url = String.format(Locale.getDefault(), "%s%s", AD_URL, mapToParameters(params));

        TClient.getInstance().executeGET(url, null, new HttpClientBase.ResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try {
                    Gson gson = new Gson();
                    ALAd ad = gson.fromJson(response.toString(), ALAd.class);
                    int type = 0;

                    // An ad_id of 0 is treated as no fill.
                    if (ad.ad_id != 0) {

                        // Save Ad (Video or Reward)
                        if (ad.ad_type.equalsIgnoreCase("VIDEOA"))
                        {
                            mRewardAd = ad;
                            type = 3; // REWARDED VIDEO

                        } else {
                            mAd = ad;
                            // Set type
                            if (ad.video != null)
                            {
                                type = 2; // VIDEO
                            } else {
                                type = 1; // INTERSTITIAL
                            }
                        }

                        // The load event and stats go out only when the caller passed a listener;
                        // caching and the TaskHandler run either way.
                        if (listener != null && ad.ad_id != 0)
                        {
                            mListenerHandler.addListener(listener, Long.toString(ad.ad_id));
                            mListenerHandler.handleEvent(activity, "onLoad", Long.toString(ad.ad_id), null);
                            new TMStatsManager(activity).sendDidLoad(activity, "AppLovin", TMAdType.getString(type), placement, versionId);
                        }

                        // Request time is recorded only for filled responses.
                        int requestTime = (int) (new Date().getTime() - requestStartTime);
                        storage.putInt("AL_AD_REQUEST_LENGTH", requestTime);

                        if (handler != null)
                        {
                            handler.onSuccess();
                        }

                        // No Fill
                    } else {
                        onError(new Exception("No Fill"));
                    }

                } catch (Exception e) {
                    // Any exception in the try, including one from a listener or
                    // handler.onSuccess, is reported as "No Fill". In the handler case, onFailure
                    // then follows onSuccess.
                    TLog.error(e);
                    onError(new Exception("No Fill"));
                }
            }

            @Override
            public void onError(Exception e)
            {
                TLog.error(e);
                TMAdError error = new TMAdError(0, e.getMessage());

                if (handler != null)
                {
                    handler.onFailure();
                }
                // The failure type comes only from the reward flag: 3 for rewarded, otherwise 2,
                // even when a non-reward request would have returned an interstitial.
                TMServiceErrorHandler.ServiceError(activity, "AppLovin", reward ? 3 : 2, placement, error, listener);
                new TMStatsManager(activity).sendDidFailToLoad(activity, "AppLovin", TMAdType.getString(reward ? 3 : 2), placement, versionId, e.getMessage());
            }
        });

        // Counted as soon as the request is issued, whatever its outcome.
        storage.putInt("AL_AD_REQUEST_COUNT", storage.getInt("AL_AD_REQUEST_COUNT") + 1);
    }

    void requestImpression(Context ctx, ALAd ad)
    {
        // Increment lifetime impressions
        Storage storage = new Storage(ctx);
        // Both counters rise even when the ad has no clcodes and no tracking call is sent.
        storage.putInt("AL_LIFE_IMPRESSIONS", storage.getInt("AL_LIFE_IMPRESSIONS") + 1);

        // Increment session impressions
        storage.putInt("AL_SESSION_IMPRESSIONS", storage.getInt("AL_SESSION_IMPRESSIONS") + 1);

        if (ad != null && ad.clcodes != null && ad.clcodes.length > 0)
        {
            // Only the first clcode is reported.
            String url = String.format(Locale.getDefault(), "%s/imp?clcode=%s", PROD_BASE_URL, ad.clcodes[0]);
            TClient.getInstance().executeGET(url, null, null);
        }
    }

    void requestVideoComplete(Context ctx, ALAd ad)
    {
        // Requires a non-null ad with a video_end_url and at least one clcode. {CLCODE} is filled
        // from the first clcode and {PLACEMENT} is blanked.
        String url = ad.video_end_url;
        url = url.replace("{CLCODE}", ad.clcodes[0]);
        url = url.replace("{PLACEMENT}", "");

        TClient.getInstance().executeGET(url, null, null);
    }

    void requestClickTracking(Context ctx, ALAd ad)
    {
        // The click URL is sent with its {PLACEMENT} token replaced by an empty string.
        String url = ad.click_tracking_url;
        url = url.replace("{PLACEMENT}", "");

        TClient.getInstance().executeGET(url, null, null);
    }

    void requestEvent(final Context activity, String api_key, String event) {

        final long requestStartTime = new Date().getTime();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("event", event);
        // ts comes from TMDevice, while postback_ts below is read from Date at build time; both
        // are epoch milliseconds at call time.
        params.put("ts", Long.toString(TMDevice.getCurrentTimestampInMilli()));
        params.put("platform", "Android");
        params.put("model", TMDevice.getDeviceModel());
        params.put("package_name", TMDevice.getBundleID(activity));
        params.put("sdk_key", api_key);
        params.put("idfa", TDDeviceInfo.getAdvertisementId(activity));
        params.put("dnt", TMDevice.getLimitAdTracking() ? "true" : "false");
        params.put("ia", Long.toString((new Storage(activity)).getLong("FIRST_BOOT_TIME")));
        params.put("api_did", (new Storage(activity)).getString("AL_DEVICE_ID"));
        params.put("brand", TMDevice.getDeviceManufacturer());
        params.put("revision", TMDevice.getDeviceCodename());
        params.put("sdk_version", "6.3.0");
        params.put("os", TMDevice.getDeviceOSVersion());
        params.put("orientation_lock", TMDevice.getDeviceOrientation(activity));
        params.put("app_version", TMDevice.getBundleVersion(activity));
        // These are the literal text "null", not empty values.
        params.put("country_code", "null");
        params.put("carrier", "null");
        params.put("tz_offset", Float.toString(TMDevice.getTimezoneOffset()));
        params.put("postback_ts", Long.toString((new Date()).getTime()));

        String url = String.format(Locale.getDefault(), "%spix?%s", RT_BASE_URL, mapToParameters(params));

        // Everything travels in the query string; the POST body is an empty JSON object.
        TClient.getInstance().executePOST(url, null, new JSONObject(), new HttpClientBase.ResponseHandler() {

            @Override
            public void onSuccess(JSONObject response)
            {
                int requestTime = (int) (new Date().getTime() - requestStartTime);
                (new Storage(activity)).putInt("AL_POSTBACK_LENGTH", requestTime);
            }

            @Override
            public void onError(Exception e) {}
        });

        Storage storage = new Storage(activity);
        // Counted per call, regardless of the response.
        storage.putInt("AL_POSTBACK_COUNT", storage.getInt("AL_POSTBACK_COUNT") + 1);
    }

    void requestVideoRewardTracker(Context ctx, ALAd ad)
    {
        // Requires a saved device token from requestDevice. Without one, the query carries the
        // text "null" as formatted by String.format.
        String url = String.format(Locale.getDefault(), "%svr?device_token=%s", DEVICE_URL,
                (new Storage(ctx).getString("AL_DEVICE_TOKEN")));
        // Requires a non-null ad with at least one clcode; the first one goes in the posted body.
        ALVidReward data = new ALVidReward(ad.clcodes[0]);

        TClient.getInstance().executePOST(url, null, data.getJSONObject(), null);
    }

    /**
     * Builds a URL query string from the map in insertion order. For example, {"a":"x y","b":null}
     * becomes "a=x+y&b=", because null values become empty strings and URLEncoder turns spaces
     * into "+".
     */
    private String mapToParameters(Map<String, String> params)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            String value = (e.getValue() != null) ? e.getValue() : "";
            try {
                sb.append(URLEncoder.encode( e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                TLog.error(exception);
            }
        }
        return sb.toString();
    }

    /**
     * Completion callback for requestAd. onSuccess runs after a filled ad is cached, and onFailure
     * runs from the error path.
     */
    interface TaskHandler {
        void onSuccess();
        void onFailure();
    }
}
