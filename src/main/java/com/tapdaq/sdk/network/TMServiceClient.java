/*
 * Builds the JSON bodies for the launch and click calls by serializing model objects with Gson,
 * and sends them through the shared TClient with headers from getHeaders. When a launch succeeds,
 * the response's queue ids go to the queue manager first, and then the whole response goes to a
 * LaunchResponseHandler; a failure goes straight to that handler. The app id and client key are
 * read from Storage on every call, so both calls only work once those have been stored.
 */
package com.tapdaq.sdk.network;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.tapdaq.sdk.TapdaqSharedPreferencesKeys;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdClick;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.model.launch.TMAppInfo;
import com.tapdaq.sdk.model.launch.TMAppSettings;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.Storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 4.x line's exchanges with the ad server, signed with the app's credentials as the 2.x line
 * signs its analytics.
 */
public class TMServiceClient {

    public static final String BASE_URL = "https://ads.adsdk.example/v3";
    static final String LAUNCH_URL = BASE_URL + "/launch";

    /**
     * Posts the device, app and placements; the answer goes to a LaunchResponseHandler. Its queue
     * ids go to the queue manager first, whose fetch runs on the task manager's thread before the
     * handler's parsing, so the own ads' queues are fed when the init listener hears.
     */
    public void launch(final Activity activity, TMService mediationService, final TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        // One handler instance serves both paths, so the launch result is parsed in one place
        // whether or not queues are fed.
        final LaunchResponseHandler handler = new LaunchResponseHandler(activity, mediationService);
        HttpClientBase.ResponseHandler feedQueues = new HttpClientBase.ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The response is parsed a second time, into TMAppSettings, only to pull out
                    // the queue ids; requestQueues hands the fetching to another thread and
                    // returns at once.
                    queueManager.requestQueues(activity, new Gson().fromJson(response.toString(), TMAppSettings.class).getQueueIds());
                } catch (RuntimeException e) {
                    TLog.error(e);
                }
                handler.onSuccess(response);
            }

            @Override
            public void onError(Exception error) {
                handler.onError(error);
            }
        };
        try {
            // Gson turns the model into a JSON string, which is parsed again into a JSONObject
            // because TClient takes org.json bodies.
            JSONObject body = new JSONObject(new Gson().toJson(new TMAppInfo(activity, placements)));
            // Without a queue manager, the launch handler is used directly and no queues are
            // requested.
            TClient.getInstance().executePOST(LAUNCH_URL, getHeaders(activity), body, queueManager == null ? handler : feedQueues);
        } catch (JSONException e) {
            TLog.error(e);
            handler.onError(e);
        }
    }

    /**
     * Posts a click on one of the SDK's own ads; the answer is not read.
     */
    public void click(Context context, TMAd ad, String creativeType, String tag, TMAdSize adSize) {
        try {
            JSONObject body = new JSONObject(new Gson().toJson(new TMAdClick(context, ad, creativeType, tag, adSize)));
            // With a null handler, TClient drops both the response and any error.
            TClient.getInstance().executePOST(BASE_URL + "/click", getHeaders(context), body, null);
        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    /**
     * Basic "appId:clientKey" as Tapdaq.initialize stored them, and the SDK version.
     */
    public static Map<String, String> getHeaders(Context context) {
        Storage storage = new Storage(context);
        // Read at every call, so the header always carries the app id and key stored most
        // recently.
        String credentials = storage.getString(TapdaqSharedPreferencesKeys.APPLICATION_ID) + ":" + storage.getString(TapdaqSharedPreferencesKeys.CLIENT_KEY);
        Map<String, String> headers = new HashMap<>();
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would break the header.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.put("Tapdaq-SDK-Version", "android-sdk_4.10.0");
        return headers;
    }
}
