package com.tapdaq.sdk.network;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.tapdaq.sdk.TapdaqSharedPreferencesKeys;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMAppInfo;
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
     * Posts the device, app and placements; the answer goes to a LaunchResponseHandler.
     */
    public void launch(Activity activity, TMService mediationService, TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        LaunchResponseHandler handler = new LaunchResponseHandler(activity, mediationService);
        try {
            JSONObject body = new JSONObject(new Gson().toJson(new TMAppInfo(activity, placements)));
            TClient.getInstance().executePOST(LAUNCH_URL, getHeaders(activity), body, handler);
        } catch (JSONException e) {
            TLog.error(e);
            handler.onError(e);
        }
    }

    /**
     * Basic "appId:clientKey" as Tapdaq.initialize stored them, and the SDK version.
     */
    public static Map<String, String> getHeaders(Context context) {
        Storage storage = new Storage(context);
        String credentials = storage.getString(TapdaqSharedPreferencesKeys.APPLICATION_ID) + ":" + storage.getString(TapdaqSharedPreferencesKeys.CLIENT_KEY);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.put("Tapdaq-SDK-Version", "android-sdk_4.10.0");
        return headers;
    }
}
