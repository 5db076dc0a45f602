/*
 * Adapts a web-based ad network to the SDK's service interface. Credentials come from constructor
 * arguments or from Storage. init wires a listener handler and the adapter listener into a
 * CBClient and registers a local broadcast receiver for CB_EVENTS. Fetch calls go to the client,
 * while show calls take the client's cached advert, register the caller's listener under its
 * ad_id, launch CBWebActivity, log the show and send an impression. Broadcasts from the web page
 * come back through ServiceReceiver and become client logging calls and listener events keyed by
 * ad_id, so init must run before any show call or broadcast.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBCoord;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBWebItem;
import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;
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
import java.util.Map;

public final class CBService extends ServiceBase
{
    static final String NAME = "Chartboost";
    /**
     * Broadcast action shared with CBWebChromeClient, which sends every page event under it;
     * ServiceReceiver is registered only for this action.
     */
    static final String CB_EVENTS = "TAPDAQ_CHARTBOOST";

    private String mAppID;
    private String mAppSigniture;
    private String mVersionID;

    private TMListenerHandler mListenerHandler;

    private CBClient mClient = new CBClient();

    private TMAdapter.AdapterListener mAdapterListener;

    /**
     * Last advert decoded from a broadcast "value" extra; it persists between broadcasts, so an
     * event without a value reuses the previous advert.
     */
    private CBAdvert ad;

    private ServiceReceiver mReceiver;

    /**
     * The fields are still null here, so both getters fall through to Storage; mVersionID stays
     * null, and getVersionID then reads Storage on every call.
     */
    public CBService(Context ctx)
    {
        this.mAppID = getAppID(ctx);
        this.mAppSigniture = getAppSigniture(ctx);
    }

    public CBService(Context ctx, String app_id, String app_signiture, String version_id)
    {
        Storage storage = new Storage(ctx);

        // Arguments are used and persisted only when both id and signature are non-null; otherwise
        // all three values come from Storage and any version_id passed in is ignored.
        if(app_id != null && app_signiture != null)
        {
            this.mAppID = app_id;
            this.mAppSigniture = app_signiture;
            this.mVersionID = version_id;

            storage.putString("CB_APPID", app_id);
            storage.putString("CB_APP_SIGNITURE", app_signiture);
            storage.putString("CB_APP_SIGNITURE", app_signiture);
            storage.putString("CB_VERSION_ID", version_id);
        }
        else
        {
            this.mAppID         = getAppID(ctx);
            this.mAppSigniture  = getAppSigniture(ctx);
            this.mVersionID     = getVersionID(ctx);
        }
    }

    /**
     * Returns the field when set, otherwise reads Storage on each call without caching the result;
     * the two getters below follow the same pattern.
     */
    private String getAppID(Context ctx)
    {
        if(this.mAppID != null)
        {
            return this.mAppID;
        }

        Storage storage = new Storage(ctx);
        return storage.getString("CB_APPID");
    }

    private String getAppSigniture(Context ctx)
    {
        if(this.mAppSigniture != null)
        {
            return this.mAppSigniture;
        }

        Storage storage = new Storage(ctx);
        return storage.getString("CB_APP_SIGNITURE");
    }

    @Override
    public String getVersionID(Context ctx)
    {
        if(this.mVersionID != null)
        {
            return this.mVersionID;
        }

        Storage storage = new Storage(ctx);
        return storage.getString("CB_VERSION_ID");
    }

    /**
     * Only the stored id and signature are removed; values already held in this instance's fields
     * are still returned by the getters.
     */
    public void clearCredentials(Context ctx)
    {
        Storage storage = new Storage(ctx);
        storage.remove("CB_APPID");
        storage.remove("CB_APP_SIGNITURE");
    }

    @Override
    public void init(Context ctx)
    {
        // The client receives whatever adapter listener is set at this moment, so
        // setAdapterListener must be called before init to take effect.
        mListenerHandler = new TMListenerHandler(ctx);
        mClient.setListenerHandler(mListenerHandler);
        mClient.setAdapterListener(mAdapterListener);

        mReceiver = new ServiceReceiver();
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mReceiver, new IntentFilter(CB_EVENTS));
    }

    @Override
    public void setAdapterListener(TMAdapter.AdapterListener adapterListener)
    {
        this.mAdapterListener = adapterListener;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public int getID()
    {
        return 2;
    }

    @Override
    public boolean isInitialised(Context ctx)
    {
        // Requires all three: CBWebActivity available, both credentials resolvable, and the client
        // reporting ready.
        return isActivityAvailable(ctx, CBWebActivity.class) &&
                getAppID(ctx) != null && getAppSigniture(ctx) != null &&
                mClient.isReady();
    }

    @Override
    public boolean canDisplayInterstitial(Context ctx)
    {
        return isInitialised(ctx);
    }

    @Override
    public boolean canDisplayVideo(Context ctx)
    {
        return false;
    }

    @Override
    public boolean canDisplayRewarded(Context ctx)
    {
        return isInitialised(ctx);
    }

    @Override
    public void install(Activity ctx)
    {
        mClient.requestInstall(ctx, getAppID(ctx), getAppSigniture(ctx));
    }

    @Override
    public void config(Activity ctx)
    {
        mClient.requestConfig(ctx, getAppID(ctx), getAppSigniture(ctx));
        mClient.prefetch(ctx, null, getAppID(ctx), getAppSigniture(ctx), null);
    }

    @Override
    public void fetchInterstitial(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        mClient.fetchInterstitial(ctx, placementTag, adlistener, getAppID(ctx), getAppSigniture(ctx), getVersionID(ctx));
    }

    @Override
    public void fetchVideo(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        //Not supported
    }

    @Override
    public void fetchRewardedVideo(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        mClient.fetchVideoRewards(ctx, placementTag, adlistener, getAppID(ctx), getAppSigniture(ctx),
                getVersionID(ctx));
    }

    @Override
    public void showInterstitial(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        if(ctx != null)
        {
            CBAdvert ad = mClient.getInterstitial();

            // Without an advert or its ad_id the listener could not be keyed, so the no-ad failure
            // path runs instead.
            if(ad != null && ad.ad_id != null)
            {
                // Registering before launch lets the activity's first broadcasts find this
                // listener by ad_id.
                mListenerHandler.addListener(adlistener, ad.ad_id);
                Intent intent = new Intent(ctx, CBWebActivity.class);

                // The ad opens in a new task that is kept out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // The activity receives the advert as its string form through the AD_INFO extra.
                intent.putExtra("AD_INFO", ad.toString());
                ctx.startActivity(intent);

                mClient.logShow(ctx, getAppID(ctx), getAppSigniture(ctx), ad);

                String adType = ad.media_type;
                TLog.debug(adType);

                // 2 = video, 1 = interstitial
                int tapdaqAdType = ad.isVideo() ? 2 : 1;

                // The impression is reported only after the activity launch and show logging have
                // been issued.
                TMStatsManager stats = new TMStatsManager(ctx);
                stats.sendImpression(ctx, getName(), TMAdType.getString(tapdaqAdType), placementTag, getVersionID(ctx));
            }
            else
            {
                noAd(ctx, adlistener);
            }
        }
        else
        {
            TLog.error(new Exception("Activity null"));
        }
    }

    @Override
    public void showVideo(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        //Not supported
    }

    @Override
    public void showVideoReward(Activity ctx, String placementTag, TMAdListenerBase adlistener)
    {
        // The advert is read before the null check on ctx, unlike showInterstitial.
        CBAdvert ad = mClient.getVideosRewards();

        if(ctx != null)
        {
            if(ad != null && ad.ad_id != null)
            {
                mListenerHandler.addListener(adlistener, ad.ad_id);
                Intent intent = new Intent(ctx, CBWebActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                intent.putExtra("AD_INFO", ad.toString());
                ctx.startActivity(intent);

                mClient.logShow(ctx, getAppID(ctx), getAppSigniture(ctx), ad);

                // 3 = rewarded video
                TMStatsManager stats = new TMStatsManager(ctx);
                // The rewarded path always reports type 3, with no video check as in
                // showInterstitial.
                stats.sendImpression(ctx, getName(), TMAdType.getString(3), placementTag, getVersionID(ctx));
            }
            else
            {
                noAd(ctx, adlistener);
            }
        }
        else
        {
            TLog.error(new Exception("Activity null"));
        }
    }

    /**
     * Tells the listener, on the main looper, that there is no ad to show.
     */
    private void noAd(Activity ctx, final TMAdListenerBase adlistener)
    {
        // Posting to the main looper makes the failure callback run on the UI thread whichever
        // thread called show.
        new Handler(ctx.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Every no-ad failure uses error code 0 with the same message.
                TMListenerHandler.DidFailToLoad(adlistener, new TMAdError(0, "Chartboost No Ad"));
            }
        });
    }

    @Override
    public void click(Context ctx)
    {

    }

    /**
     * Receives the web view's events. Actions starting with "on" reach the listener handler, as
     * does "didComplete", which is also logged to the client.
     */
    private class ServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // These extras are set by CBWebChromeClient; playback and total time default to 0 when
            // absent.
            String event = intent.getStringExtra("action");
            String advert = intent.getStringExtra("value");
            String coord = intent.getStringExtra("coord");
            double playback_time = intent.getDoubleExtra("playback_time", 0);
            double total_video_duration =  intent.getDoubleExtra("total_time", 0);

            Map<String, String> extraData = new HashMap<>();

            // Each broadcast that carries a value replaces the shared advert before the event is
            // handled.
            if(advert != null)
            {
                ad = new Gson().fromJson(advert, CBAdvert.class);
            }

            // Zero coordinates stand in when the broadcast carries no coordinate extra.
            CBCoord clickCoord = new CBCoord(0, 0, 0, 0);

            if(coord != null)
            {
                clickCoord = new Gson().fromJson(coord, CBCoord.class);
            }

            if(event.equalsIgnoreCase("onClick"))
            {
                // The page's url extra is passed on to the listener through extraData.
                mClient.logClick(ctx, getAppID(ctx), getAppSigniture(ctx), ad, clickCoord);

                String url = intent.getStringExtra("url");
                extraData.put("url", url);
            }
            else if(event.equalsIgnoreCase("didComplete"))
            {
                mClient.logVideoComplete(ctx, mAppID, mAppSigniture, ad, playback_time, total_video_duration);
            }
            else if(event.equalsIgnoreCase("onVerify") )
            {
                // Reward details are read from the advert's web items; unless both are present,
                // extraData stays empty for onVerify.
                if(ad != null && ad.webview != null)
                {
                    CBWebItem rewardCurrency = ad.webview.getElementNamed("reward_currency");
                    CBWebItem rewardAmount = ad.webview.getElementNamed("reward_amount");

                    if(rewardCurrency != null && rewardAmount != null)
                    {
                        extraData.put("reward_currency", rewardCurrency.getValue());
                        extraData.put("reward_amount", rewardAmount.getValue());
                    }
                }
            }

            // Forwarding uses a case-sensitive "on" prefix, so onClick, onVerify, onClose and
            // onUserDeclined all pass, along with didComplete; each reaches the listener
            // registered under the advert's ad_id.
            if(event.startsWith("on") || event.equalsIgnoreCase("didComplete"))
            {
                mListenerHandler.handleEvent(ctx, event, ad.ad_id, extraData);
            }
        }
    }
}
