/*
 * Wraps one ad network's client as a service that can fetch and show video and rewarded video ads,
 * but not interstitials. The constructor stores or reloads the API key and version id, and init
 * must run before any fetch or show because it creates the client, listener handler and broadcast
 * receiver that the other methods use. Fetches ask ALClient to request an ad. Shows take the
 * cached ad from the client, register the caller's listener under the ad id and start a video or
 * web activity. Events from those activities come back as local broadcasts, which ServiceReceiver
 * turns into tracking calls and listener events.
 */
package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.applovin.model.ad.ALAd;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.storage.Storage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


public class ALService extends ServiceBase {

    static final String NAME = "AppLovin";

    /**
     * Action that the receiver registered in init listens for; local broadcasts with any other
     * action never reach ServiceReceiver.
     */
    static final String AL_EVENTS = "TAPDAQ_APPLOVIN";

    private String mApiKey;

    private String mVersionID;

    private ALClient mClient;

    private TMListenerHandler mListenerHandler;

    private TMAdapter.AdapterListener mAdapterListener;
    private ServiceReceiver mReceiver;

    /**
     * A non-null key is kept in memory and saved to Storage together with the version id, so a
     * later instance built with a null key can reload both.
     */
    public ALService(Context ctx, String api_key, String version_id) {
        if(api_key != null) {
            this.mApiKey = api_key;
            this.mVersionID = version_id;
            Storage storage = new Storage(ctx);
            storage.putString("AL_API_KEY", api_key);
            storage.putString("AL_VERSION_ID", version_id);
        } else {
            // The fields are still null here, so both getters fall through to Storage; either
            // value is null if nothing was saved before.
            this.mApiKey = getApiKey(ctx);
            this.mVersionID = getVersionID(ctx);
        }
    }

    /**
     * Prefers the in-memory key and only reads Storage when none was set, so a key loaded once is
     * not reread on later calls.
     */
    private String getApiKey(Context ctx) {
        if(mApiKey != null) return mApiKey;

        Storage storage = new Storage(ctx);
        return storage.getString("AL_API_KEY");
    }

    @Override
    public String getVersionID (Context ctx) {
        if (mVersionID != null) return mVersionID;

        Storage storage = new Storage(ctx);
        return storage.getString("AL_VERSION_ID");

    }

    /**
     * Removes only the stored API key; the version id stays in Storage, and an instance that
     * already holds mApiKey in memory keeps returning it.
     */
    public void clearCredentials(Context ctx) {
        Storage storage = new Storage(ctx);
        storage.remove("AL_API_KEY");
    }

    @Override
    public void init(Context ctx) {
        // The client is given mAdapterListener as it stands at this moment, so setAdapterListener
        // has to be called before init for the client to see it.
        mClient = new ALClient(ctx);
        mReceiver = new ServiceReceiver();
        mListenerHandler = new TMListenerHandler(ctx);
        mClient.setListenerHandler(mListenerHandler);
        mClient.setAdapterListener(mAdapterListener);


        // Registered on the local broadcast manager, so only broadcasts sent inside this app
        // process with action AL_EVENTS are received.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mReceiver, new IntentFilter(AL_EVENTS));
    }

    @Override
    public void setAdapterListener(TMAdapter.AdapterListener adapterListener) {
        mAdapterListener = adapterListener;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getID() {
        return 4;
    }

    @Override
    public boolean isInitialised(Context context) {

        // Ready only when both ad activities resolve in the app and an API key is found in memory
        // or in Storage; canDisplayVideo and canDisplayRewarded reuse this check.
        if (isActivityAvailable(context, ALWebActivity.class) && isActivityAvailable(context, ALVideoActivity.class) && getApiKey(context) != null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return false;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayRewarded(Context context) {
        return isInitialised(context);
    }

    @Override
    public void config(final Activity activity) {
        // Sends the device request and a "landing" event, both with the same key, so init must
        // already have created mClient.
        mClient.requestDevice(activity, getApiKey(activity));
        mClient.requestEvent(activity, getApiKey(activity), "landing");

    }

    @Override
    public void install(Activity activity) {

    }

    @Override
    public void fetchInterstitial(Activity activity,String placement, final TMAdListenerBase listener) {
    }

    @Override
    public void fetchVideo(Activity activity, String placement, final TMAdListenerBase listener) {
        // The false flag marks a non-rewarded request; fetchRewardedVideo makes the same call with
        // true.
        mClient.requestAd(activity, placement, listener, getApiKey(activity), getVersionID(activity), false, null);
    }

    @Override
    public void fetchRewardedVideo(Activity activity, String placement, final TMAdListenerBase listener) {
        mClient.requestAd(activity, placement, listener, getApiKey(activity), getVersionID(activity),true, null);
    }

    @Override
    public void showInterstitial(Activity activity, String placement, TMAdListenerBase listener) {

    }

    @Override
    public void showVideo(final Activity activity,final String placement, final TMAdListenerBase listener) {
                // Uses the ad the client cached from the last fetchVideo; if the fetch failed or
                // has not finished, this is null and the failure branch runs.
                final ALAd ad = mClient.getAd();

                if (ad != null && activity != null) {
                    // The listener is stored under the ad id as text, the same key ServiceReceiver
                    // uses when it forwards events for this ad.
                    mListenerHandler.addListener(listener, Long.toString(ad.ad_id));

                    TLog.debug(ad.ad_type);
                    TLog.debug(String.format(Locale.ENGLISH, "%d", ad.ad_id));

                    // A non-empty video URL picks the native video player; otherwise the ad is
                    // shown in the web activity.
                    if (ad.video != null && ad.video.length() > 0) {
                        Intent intent = new Intent(activity, ALVideoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.putExtra("AD_INFO", ad.toString());
                        activity.startActivity(intent);

                        TMStatsManager statsManager = new TMStatsManager(activity);

                        // An impression is recorded only on the video path; the web path sends no
                        // impression from here.
                        statsManager.sendImpression(activity, this.getName(),TMAdType.getString(2), placement, getVersionID(activity) );

                    } else {
                        Intent intent = new Intent(activity, ALWebActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.putExtra("AD_INFO", ad.toString());
                        activity.startActivity(intent);

                    }



                } else if (listener != null && activity != null) {

                    // The failure callback is posted to the activity's main looper so the listener
                    // runs on the UI thread; with a null activity neither branch runs and the
                    // listener gets no callback.
                    Handler mainHandler = new Handler(activity.getMainLooper());

                    Runnable r = new Runnable() {
                        public void run() {
                            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "Applovin No Ad"));
                        }
                    };
                    mainHandler.post(r);


                }
    }

    @Override
    public void showVideoReward(final Activity activity, final String placement, final TMAdListenerBase listener) {

        // Takes the rewarded ad cached by fetchRewardedVideo, which is kept apart from the plain
        // video ad used by showVideo.
        final ALAd ad = mClient.getRewardAd();

        if (ad != null && activity != null) {

            try {
                mListenerHandler.addListener(listener, Long.toString(ad.ad_id));

                Handler mainHandler = new Handler(activity.getMainLooper());

                // The dialog and activity start are posted to the main thread; everything after
                // the post runs right away, before the user answers any dialog.
                Runnable r = new Runnable() {
                    public void run() {
                        // When the ad asks for a pre-roll prompt, the video starts only if the
                        // user accepts; every prompt text comes from the ad settings.
                        if (ad.settings.show_incent_prepopup) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(ad.settings.text_incent_prompt_title);
                            builder.setMessage(ad.settings.text_incent_prompt_body);

                            builder.setNegativeButton(ad.settings.text_incent_prompt_no_option, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Declining forwards onUserDeclined to the listener registered
                                    // above, under the same ad id key.
                                    mListenerHandler.handleEvent(activity, "onUserDeclined", Long.toString(ad.ad_id), null);
                                    // User cancelled the dialog
                                }
                            });

                            builder.setPositiveButton(ad.settings.text_incent_prompt_yes_option, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // With no video URL, accepting does nothing further: no
                                    // activity starts and no reward tracker is sent.
                                    if (ad.video != null && ad.video.length() > 0) {
                                        Intent intent = new Intent(activity, ALVideoActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        intent.putExtra("AD_INFO", ad.toString());
                                        activity.startActivity(intent);
                                        // The reward tracker is requested only once the video
                                        // activity has been started.
                                        mClient.requestVideoRewardTracker(activity, ad);

                                    }

                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {

                            if (ad.video != null && ad.video.length() > 0) {
                                Intent intent = new Intent(activity, ALVideoActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                intent.putExtra("AD_INFO", ad.toString());
                                activity.startActivity(intent);
                                mClient.requestVideoRewardTracker(activity, ad);
                            }


                        }
                    }
                };
                mainHandler.post(r);

                TMStatsManager statsManager = new TMStatsManager(activity);

                // The rewarded impression is sent as soon as the runnable is posted, so it is
                // recorded even if the user later declines the prompt.
                statsManager.sendImpression(activity, this.getName(),TMAdType.getString(3), placement, getVersionID(activity) );
            } catch (Exception e) {


                // Any exception in the block above, for example a null settings field on the ad,
                // is reported to the listener as a load failure on the main thread.
                if (listener != null) {
                    //failed to load video
                    Handler mainHandler = new Handler(activity.getMainLooper());

                    Runnable r = new Runnable() {
                        public void run() {
                            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad"));
                        }
                    };
                    mainHandler.post(r);

                }
            }
        }  else if (listener != null && activity != null) {

            Handler mainHandler = new Handler(activity.getMainLooper());

            Runnable r = new Runnable() {
                public void run() {
                    TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "Applovin No Ad"));
                }
            };
            mainHandler.post(r);

        }
    }

    @Override
    public void click(Context context) {

    }

    /**
     * Handles each AL_EVENTS broadcast: it needs the extras "action", "type" and "value", where
     * "value" is the ad as JSON and gives the ad id used to route events to the right listener.
     */
    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            Map<String, String> data = new HashMap<>();

            // The ad is rebuilt from the broadcast's JSON so the tracking calls and listener
            // routing below have its id and settings.
            ALAd ad = new Gson().fromJson(value, ALAd.class);

            if (action.equalsIgnoreCase("didComplete")) {
                if(type.equalsIgnoreCase("video")) {
                    // Video completion is tracked before any reward text is parsed, so it is sent
                    // even when the reward cannot be read.
                    mClient.requestVideoComplete(context, ad);
                    if (ad.settings != null && ad.settings.text_incent_completion_body_success != null) {
                        // For example "You have earned 50 gold coins" becomes "50 gold coins",
                        // then splits into ["50", "gold", "coins"].
                        String reward = ad.settings.text_incent_completion_body_success.replace("You have earned ", "");

                        String[] words = reward.split("\\s+");

                        // With fewer than two words there is no amount and currency pair, so
                        // didVerify is not raised.
                        if (words.length >= 2) {

                            Map<String, String> rewardData = new HashMap<>();
                            String currency = "";

                            // Joins every word after the first with single spaces, so the example
                            // gives currency "gold coins" and amount "50".
                            for (int i = 1; i < words.length; i++) {
                                if (!currency.equalsIgnoreCase("")) {
                                    currency = currency.concat(" ");
                                }
                                currency = currency.concat(words[i]);
                            }

                            rewardData.put("reward_currency", currency);
                            rewardData.put("reward_amount", words[0]);

                            // didVerify is raised before the generic didComplete event forwarded
                            // at the end of this method.
                            mListenerHandler.handleEvent(context, "didVerify", Long.toString(ad.ad_id), rewardData);


                        }

                    }

                }
            } else if (action.equalsIgnoreCase("onShow")) {
                // onShow and onClick send tracking requests to the network, and they are also
                // forwarded to the listener below.
                mClient.requestImpression(context, ad);
            } else if (action.equalsIgnoreCase("onClick")) {
                mClient.requestClickTracking(context, ad);
                data.put("url", intent.getStringExtra("url"));
            }

            // Any action starting with "on" is forwarded under its own name, as is didComplete, and
            // only onClick carries data ("url").
            if(action.startsWith("on") || action.equalsIgnoreCase("didComplete")) {
                mListenerHandler.handleEvent(context, action, Long.toString(ad.ad_id), data);
            }

        }
    }
}
