/*
 * Turns a URL the end card's page asked to load into a local broadcast to ACService, and for
 * "open" it also starts a viewer. Each handled command sends the ad as JSON and the current
 * session time, plus its own action, type and parameters. Any other host is only logged.
 */
package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACAd;
import com.tapdaq.sdk.helpers.TLog;

/**
 * Carries out the mraid:// commands of the end card's page for one ad:
 * "mraid://open?url=U" reports a click on U to the service and opens U;
 * "mraid://custom_event?event=E" reports the custom event E, which the service posts.
 */
class ACMRaidManager {

    private final ACAd mAd;

    ACMRaidManager(ACAd ad) {
        mAd = ad;
    }

    void handleCommand(Activity activity, WebView webView, String url) {
        Uri command = Uri.parse(url);
        // Both commands share this base intent, with the ad's JSON and the session seconds.
        Intent intent = new Intent(ACService.AC_EVENTS);
        intent.putExtra("value", new Gson().toJson(mAd));
        intent.putExtra("session_time", ACSession.getSessionTime(activity.getApplicationContext()));

        if ("open".equals(command.getHost())) {
            String target = command.getQueryParameter("url");
            intent.putExtra("action", "onClick");
            intent.putExtra("type", "WEB");
            intent.putExtra("url", target);
            // The click is broadcast before the viewer starts, so it is reported even if starting
            // the viewer then throws.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } else if ("custom_event".equals(command.getHost())) {
            // The page's event name goes out unchanged; the service posts it.
            intent.putExtra("action", "request");
            intent.putExtra("type", "custom_event");
            intent.putExtra("event", command.getQueryParameter("event"));
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } else {
            TLog.debug("MRAID command not handled: " + url);
        }
    }
}
