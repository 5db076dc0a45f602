/*
 * Posts ad events to the stats endpoint, one POST per event, with the event named in the path
 * after /stats/. Network events build their body by hand in send. Events of the SDK's own ads
 * serialize a TMStatsDataPromo with Gson instead. No response handler is given, so callers learn
 * nothing of the outcome.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.model.analytics.stats.TMStatsDataPromo;
import com.tapdaq.sdk.network.TClient;
import com.tapdaq.sdk.network.TMServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The stats: each event of a network's ad, or of one of the SDK's own ads (promo), is posted to the
 * ad server at once, and not kept when the post fails.
 */
public class TMStatsManager {

    /**
     * The context is not kept; every method takes its own.
     */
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

    /**
     * The only event that sends a reason; the others pass null, which leaves the key out of the
     * body.
     */
    public void sendDidFailToLoad(Context context, String network, String adType, String placement, String versionId, String reason) {
        send(context, "did_fail_to_load", network, adType, placement, versionId, reason);
    }

    /**
     * The SDK's own ad asked for; a null ad (none queued) is still counted.
     */
    public void sendAdRequest(Context context, TMAd ad, TMAdSize adSize, String adType, String tag) {
        sendPromo(context, "ad_request", new TMStatsDataPromo(context, ad, adSize, adType, tag));
    }

    public void sendImpression(Context context, TMAd ad, TMAdSize adSize, String adType, String tag) {
        sendPromo(context, "impression", new TMStatsDataPromo(context, ad, adSize, adType, tag));
    }

    private void sendPromo(Context context, String event, TMStatsDataPromo data) {
        try {
            // Gson's output is parsed into a JSONObject for the POST; if parsing fails, the error
            // is logged and nothing is posted.
            TClient.getInstance().executePOST(TMServiceClient.BASE_URL + "/stats/" + event, TMServiceClient.getHeaders(context), new JSONObject(new Gson().toJson(data)), null);
        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    private void send(Context context, String event, String network, String adType, String placement, String versionId, String reason) {
        JSONObject body = new JSONObject();
        try {
            body.put("network", network);
            body.put("ad_format", adType);
            body.put("placement_tag", placement);
            body.put("version_id", versionId);
            // A null value removes the key instead of storing null, so a null reason, placement or
            // version leaves no key in the body.
            body.put("reason", reason);
            // Seconds since the epoch, truncated by integer division; for example, 12,345 ms gives
            // 12.
            body.put("date_created", new Date().getTime() / 1000L);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        TClient.getInstance().executePOST(TMServiceClient.BASE_URL + "/stats/" + event, TMServiceClient.getHeaders(context), body, null);
    }
}
