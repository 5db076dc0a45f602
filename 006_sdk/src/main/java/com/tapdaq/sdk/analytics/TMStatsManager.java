package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.network.TClient;
import com.tapdaq.sdk.network.TMServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The mediation's stats: each event of a network's ad is posted to the ad server at once, and not
 * kept when the post fails.
 */
public class TMStatsManager {

    public TMStatsManager(Context context) {
    }

    public void sendAdRequest(Context context, String network, String adType, String placement, String versionId) {
        send(context, "ad_request", network, adType, placement, versionId, null);
    }

    public void sendImpression(Context context, String network, String adType, String placement, String versionId) {
        send(context, "impression", network, adType, placement, versionId, null);
    }

    public void sendDidLoad(Context context, String network, String adType, String placement, String versionId) {
        send(context, "did_load", network, adType, placement, versionId, null);
    }

    public void sendDidFailToLoad(Context context, String network, String adType, String placement, String versionId, String reason) {
        send(context, "did_fail_to_load", network, adType, placement, versionId, reason);
    }

    private void send(Context context, String event, String network, String adType, String placement, String versionId, String reason) {
        JSONObject body = new JSONObject();
        try {
            body.put("network", network);
            body.put("ad_format", adType);
            body.put("placement_tag", placement);
            body.put("version_id", versionId);
            body.put("reason", reason);
            body.put("date_created", new Date().getTime() / 1000L);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        TClient.getInstance().executePOST(TMServiceClient.BASE_URL + "/stats/" + event, TMServiceClient.getHeaders(context), body, null);
    }
}
