/*
 * Serves one ad network's video ads through the common service interface. The constructor fixes
 * the app, zone and version IDs, either from its arguments (which it also stores) or from storage.
 * init then wires an ACClient, storage and a listener handler, and registers a local broadcast
 * receiver. showVideo launches ACVideoActivity for the ad the client has cached. The receiver
 * turns broadcasts on AC_EVENTS into client tracking requests and listener callbacks. init must
 * run before config, install, fetchVideo, showVideo or any broadcast, because those use fields it
 * sets.
 */
package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACAsset;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACAd;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ACService extends ServiceBase
{

    static final String NAME = "AdColony";
    /**
     * Action of the local broadcast that ServiceReceiver is registered for, so senders must use
     * exactly this string.
     */
    static final String AC_EVENTS = "TAPDAQ_ADCOLONY";

    private StorageBase mStorage;
    private ACClient mClient;
    private ServiceReceiver mReceiver;
    private TMListenerHandler mListenerHandler;
    /**
     * Held until init hands it to the client, so setAdapterListener must be called before init to
     * reach ACClient.
     */
    private TMAdapter.AdapterListener mAdapterListener;

    private String mAppID;
    private String mZoneID;
    private String mVersionID;

    public ACService(Context ctx, String app_id, String zone_id, String version_id)
    {
        super();

        // The fallback runs only when app_id or zone_id is null. A null version_id alone keeps the
        // explicit branch and is stored as given.
        if (app_id == null || zone_id == null)
        {
            // The fields are still null at this point, so each getter falls through to the value
            // saved in storage by an earlier construction with explicit IDs.
            mAppID = getAppID(ctx);
            mZoneID = getZoneID(ctx);
            mVersionID = getVersionID(ctx);

        } else {

            mAppID = app_id;
            mZoneID = zone_id;
            mVersionID = version_id;

            StorageBase storage = new Storage(ctx);
            storage.putString("AC_APP_ID", mAppID);
            storage.putString("AC_ZONE_ID", mZoneID);
            storage.putString("AC_VERSION_ID", mVersionID);
        }
    }

    @Override
    public String getVersionID(Context context)
    {
        // Returns the field when set, otherwise the stored value, which stays null if nothing was
        // ever saved.
        if (mVersionID != null)
        {
            return mVersionID;
        }
        return new Storage(context).getString("AC_VERSION_ID");
    }

    private String getAppID(Context context)
    {
        if (mAppID != null)
        {
            return mAppID;
        }
        return new Storage(context).getString("AC_APP_ID");
    }

    private String getZoneID(Context ctx)
    {
        if (mZoneID != null)
        {
            return mZoneID;
        }
        return new Storage(ctx).getString("AC_ZONE_ID");
    }

    @Override
    public void init(Context ctx)
    {
        // Create request client
        mClient = new ACClient(ctx);

        // Prepare storage
        mStorage = new Storage(ctx);

        // Service receiver
        mReceiver = new ServiceReceiver();

        // Prepare Listeners
        mListenerHandler = new TMListenerHandler(ctx);
        mClient.setListenerHandler(mListenerHandler);
        // Passes the listener's current value; replacing mAdapterListener later does not change
        // what the client holds.
        mClient.setAdapterListener(mAdapterListener);

        // Registered with the app-local broadcast manager, so only in-app broadcasts with action
        // AC_EVENTS reach ServiceReceiver.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mReceiver,
                new IntentFilter(AC_EVENTS));
    }

    @Override
    public void setAdapterListener(TMAdapter.AdapterListener listener)
    {
        mAdapterListener = listener;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public int getID()
    {
        return 3;
    }

    @Override
    public boolean isInitialised(Context ctx)
    {
        // Ready only when both activity classes pass isActivityAvailable and both the app and zone
        // IDs resolve; a missing version ID does not block it.
        return isActivityAvailable(ctx, ACVideoActivity.class) &&
                isActivityAvailable(ctx, ACWebActivity.class) &&
                getAppID(ctx) != null &&
                getZoneID(ctx) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context ctx)
    {
        return false;
    }

    @Override
    public boolean canDisplayVideo(Context ctx)
    {
        // Video is the only format this service reports as displayable, and only once
        // isInitialised holds.
        return isInitialised(ctx);
    }

    @Override
    public boolean canDisplayRewarded(Context ctx)
    {
        return false;
    }

    @Override
    public void config(Activity act)
    {
        // Uses the "default" tag with no listener, so nothing is notified for this config fetch.
        mClient.requestConfig(act, "default", null, getAppID(act), getZoneID(act), getVersionID(act));
    }

    @Override
    public void install(Activity act)
    {
        // The install request is made before the session-start request.
        mClient.requestInstall(act);
        mClient.requestSessionStart(act);
    }

    @Override
    public void fetchInterstitial(Activity activity, String tag, TMAdListenerBase listener)
    {
        TLog.info(String.format("No interstitial available for %s", NAME));
    }

    @Override
    public void fetchVideo(Activity activity, String tag, TMAdListenerBase listener)
    {
        // Fetching a video reuses the config request, this time with the caller's tag and
        // listener.
        mClient.requestConfig(activity, tag, listener, getAppID(activity), getZoneID(activity), getVersionID(activity));

    }

    @Override
    public void fetchRewardedVideo(Activity activity, String tag, TMAdListenerBase listener)
    {
        return;
    }

    @Override
    public void showInterstitial(Activity activity, String tag, TMAdListenerBase listener)
    {
        TLog.info(String.format("No interstitial available for %s", NAME));
    }

    @Override
    public void showVideo(Activity ctx, String tag, TMAdListenerBase listener)
    {
        // Uses the ad the client cached for this zone. Null means no fetch has produced one, and
        // nothing is shown.
        ACAd ad = mClient.getAd(getZoneID(ctx));
        if (ad != null)
        {
            // Keyed by the ad id as a string, the same key the receiver builds from the broadcast
            // ad, so that ad's events reach this listener.
            mListenerHandler.addListener(listener, Integer.toString(ad.ad_id));
            // The session impression count goes up before the request. The receiver reads it back
            // as imp_count for each tracking call.
            mStorage.putInt("AC_SESSION_IMP_COUNT", mStorage.getInt("AC_SESSION_IMP_COUNT") + 1);
            mClient.requestRequest(ctx, ad, getZoneID(ctx), ACSession.getSessionTime(ctx));

            // Play Video
            Intent intent = new Intent(ctx, ACVideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The ad travels to the activity as a string extra.
            intent.putExtra("AD_INFO", ad.toString());
            ctx.startActivity(intent);
            new TMStatsManager(ctx).sendImpression(ctx, getName(), TMAdType.getString(2), tag, getVersionID(ctx));
        } else {
            TLog.info(String.format("No interstitial available for %s. Requesting...", NAME));
        }
    }

    @Override
    public void showVideoReward(Activity activity, String tag, TMAdListenerBase listenerBase)
    {
        return;
    }

    @Override
    public void click(Context ctx)
    {
        // NOT USED
    }

    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver dispatches on action; type only narrows the "video_progress" and
            // "request" cases.
            String action = intent.getStringExtra("action");
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            // Defaults of 0 and false apply when the sender leaves these extras out.
            double session_time = intent.getDoubleExtra("session_time", 0);
            boolean replay = intent.getBooleanExtra("replay", false);
            Map<String, String> data = new HashMap<>();

            int imp_count = mStorage.getInt("AC_SESSION_IMP_COUNT");
            ACAd ad = null;
            // Without a "value" extra, ad stays null and null is passed to every client request
            // below.
            if (value != null)
            {
                Gson gson = new Gson();
                ad = gson.fromJson(value, ACAd.class);
            }

            TLog.debug(action);

            // "video_progress" with any type other than "video" matches no later branch and ends
            // in the "Action not handled" log.
            if (type.equalsIgnoreCase("video") && action.equalsIgnoreCase("video_progress"))
            {
                int progress = intent.getIntExtra("progress", -1);
                mClient.requestVideoProgress(context, ad, progress, session_time, imp_count, replay);

            } else if (action.equalsIgnoreCase("didEngagement")) {
                // click does nothing here, so the engagement request is the only effect.
                click(context);
                mClient.requestEngagement(context, ad, session_time, imp_count, replay);

            } else if (action.equalsIgnoreCase("onClose")) {
                mClient.requestSkip(context, ad, session_time, imp_count, replay);

            } else if (action.equalsIgnoreCase("replay")) {
                mClient.requestReplay(context, ad, session_time, imp_count);

            } else if (action.equalsIgnoreCase("onContinue")) {

                boolean html5_endcard_loading_started = intent.getBooleanExtra("html5_endcard_loading_started", false);
                boolean html5_endcard_loading_ended = intent.getBooleanExtra("html5_endcard_loading_ended", false);
                double html5_endcard_loading_time = intent.getDoubleExtra("html5_endcard_loading_time", 0);
                boolean html5_endcard_loading_timeout = intent.getBooleanExtra("html5_endcard_loading_timeout", false);
                double endcard_time_spent = intent.getDoubleExtra("endcard_time_spent", 0);
                boolean endcard_dissolved = intent.getBooleanExtra("endcard_dissolved", false);

                mClient.requestContinue(context, ad, session_time, imp_count, replay, html5_endcard_loading_started,
                        html5_endcard_loading_ended, html5_endcard_loading_time, html5_endcard_loading_timeout,
                        endcard_time_spent, endcard_dissolved);

            } else if (action.equalsIgnoreCase("card_shown")) {
                mClient.requestCardShown(context, ad, session_time, imp_count, replay);

            } else if (action.equalsIgnoreCase("request")) {
                if (type.equalsIgnoreCase("asset"))
                {
                    // For asset requests, value is parsed a second time as an ACAsset, and a
                    // parsed asset is added to the client.
                    Gson gson = new Gson();
                    ACAsset asset = gson.fromJson(value, ACAsset.class);
                    if (asset != null)
                    {
                        mClient.addAsset(asset);
                    }
                } else if (type.equalsIgnoreCase("custom_event")) {

                    String event = intent.getStringExtra("event");
                    mClient.requestCustomEvent(context, ad, event, session_time);
                }
            } else {
                TLog.debug(String.format(Locale.getDefault(), "Action not handled: %s", action));
            }

            // Only actions beginning with lowercase "on" or "did" reach listeners. This test is
            // case-sensitive, unlike the equalsIgnoreCase checks above.
            if (action.startsWith("on") || action.startsWith("did"))
            {
                // Only onClick adds the "url" extra; every other forwarded action sends an empty
                // map.
                if (action.equalsIgnoreCase("onClick"))
                {
                    data.put("url", intent.getStringExtra("url"));
                }

                // Falls back to an empty id when no ad was parsed, so the handler receives "".
                String adId = "";
                if (ad != null)
                {
                    adId = Integer.toString(ad.ad_id);
                }
                mListenerHandler.handleEvent(context, action, adId, data);
            }
        }
    };
}
