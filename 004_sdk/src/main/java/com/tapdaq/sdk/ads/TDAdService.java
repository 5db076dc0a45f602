/*
 * Serves cross-promotion ads out of queues held by TMQueueManager, each looked up by placement tag
 * and creative type name. Interstitial requests choose landscape or portrait from the device
 * orientation and the config, take an ad from the matching queue, open TMInterstitialActivity with
 * it, and report onShow or onError through TMListenerHandler. Native requests wrap the queued ad
 * in a TMNativeAd instead. Each display or native fetch that reaches a queue lookup also sends an
 * ad request to TMStatsManager, with a null ad when none was found. The constructor registers a
 * local broadcast receiver that relays interstitial events to the same handler until destroy
 * unregisters it.
 */
package com.tapdaq.sdk.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ValidationLog;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.queues.TMAdQueue;
import com.tapdaq.sdk.queues.TMQueueManager;

import java.util.HashMap;
import java.util.Map;

public class TDAdService {

    /**
     * Action of the local broadcasts the receiver is registered for.
     */
    public static final String TD_EVENTS = "TAPDAQ_ADS";
    /**
     * Event name attached to every interstitial callback, both the direct ones and those relayed
     * from broadcasts.
     */
    public static final String TD_INTERSTITIAL_EVENT = "Tapdaq_Interstitial";

    private final TapdaqConfig mConfig;
    private final TMListenerHandler mListenerHandler;
    private final TMQueueManager mQueueManager;

    /**
     * Created with the instance, registered in the constructor and unregistered in destroy.
     */
    private final BroadcastReceiver mReceiver = new ServiceReceiver();

    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The event name travels in the "action" extra and the ad as JSON in the "value"
            // extra.
            String action = intent.getStringExtra("action");
            String value = intent.getStringExtra("value");

            TMAd ad = new Gson().fromJson(value, TMAd.class);

            // Only actions beginning with "on" are relayed, under the interstitial event name and
            // with no extra data; broadcasts without that prefix are dropped.
            if(action.startsWith("on")) {
                mListenerHandler.handleEvent(context, action, TD_INTERSTITIAL_EVENT, null);
            }
        }
    }

    /**
     * Registration here keeps the receiver live from construction until destroy is called with a
     * context.
     */
    public TDAdService(Context context, TMQueueManager queueManager, TapdaqConfig config,
                       TMListenerHandler listenerHandler) {
        mQueueManager = queueManager;
        mConfig = config;
        mListenerHandler = listenerHandler;
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter(TD_EVENTS));
    }

    public void destroy(Context context) {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Looks only in the "default" placement queue, so an ad queued under another tag does not
     * count; returns false when there is no queue manager, no queue or no ad.
     */
    public boolean hasInterstitialAd(Context context, TapdaqConfig config) {
        if (mQueueManager != null) {
            // Check if device supports portrait or landscape cross promo
            CreativeType creativeType = CreativeType.INTERSTITIAL_PORTRAIT;
            // Landscape is used only when the device is not in portrait and the config supports
            // it; otherwise portrait is checked, even if the config does not list it.
            if (!TDDeviceInfo.isDevicePortrait(context)
                    && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                creativeType = CreativeType.INTERSTITIAL_LANDSCAPE;
            }

            TMAdQueue queue = mQueueManager.getQueue("default", creativeType.name());
            if (queue != null && queue.getAd(context) != null) {
                TLog.debug("Has cross promo interstitial");
                return true;
            }
        }
        TLog.debug("No cross promo interstitial");
        return false;
    }

    public void displayInterstitialForPlacementTag(Activity activity, TapdaqConfig config, String placementTag) {
        TLog.debug("Display Cross Promo Ad");

        if (ValidationLog.notNull(activity, "Context is missing!")) {
            // If landscape is not chosen and portrait is unsupported, nothing is shown and no
            // listener event fires.
            if (!TDDeviceInfo.isDevicePortrait(activity)
                    && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                displayInterstitial(activity, CreativeType.INTERSTITIAL_LANDSCAPE, placementTag);
            } else if (config.supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
                displayInterstitial(activity, CreativeType.INTERSTITIAL_PORTRAIT, placementTag);
            }
        } else {
            TLog.debug("displayInterstitialForPlacementTag - Activity null");
        }
    }

    private void displayInterstitial(Activity activity,
                                     CreativeType creativeType,
                                     String placementTag) {
        try {
            if (!ValidationLog.notNull(activity, "Context is missing!")) {
                return;
            }

            // A null or empty tag falls back to "default", the same queue hasInterstitialAd
            // checks.
            if (placementTag == null || placementTag.isEmpty()) {
                placementTag = "default";
            }

            TLog.debug("Display Interstitial With Tag: " + placementTag);

            TMAdQueue queue = mQueueManager.getQueue(placementTag, creativeType.name());

            // A missing queue is reported as onError with code "0" plus a stats request with a
            // null ad, whereas a queue with no ad further down only logs.
            if (queue == null) {
                TLog.info("No interstitials available (yet?) !");
                Map<String, String> error = new HashMap<>();
                error.put("errorCode", "0");
                error.put("errorMessage", "No Interstitials Available");
                mListenerHandler.handleEvent(activity, "onError", TD_INTERSTITIAL_EVENT, error);

                TMStatsManager statsManager = new TMStatsManager(activity);
                statsManager.sendAdRequest(activity, null, null);

                return;
            }

            TMAd ad = queue.getAd(activity);
            TMStatsManager statsManager = new TMStatsManager(activity);
            // The stats request is sent before the null check, so a failed lookup is recorded too.
            statsManager.sendAdRequest(activity, ad, null);

            if (ad != null) {// We have an ad for this tag

                // The ad reaches the interstitial activity as its string form in the "Ad" extra.
                Intent intent = new Intent(activity, TMInterstitialActivity.class);
                intent.putExtra("Ad", ad.toString());
                activity.startActivity(intent);

                // startActivity only queues the launch, so onShow reaches listeners before the
                // activity is on screen; the display is then counted by the frequency tracker.
                mListenerHandler.handleEvent(activity, "onShow", TD_INTERSTITIAL_EVENT, null);

                TMFrequencyTracker frequencyTracker = new TMFrequencyTracker(activity);
                frequencyTracker.addDisplay(ad);
            } else {
                TLog.info("No interstitials available (yet?) !");
            }
        } catch (Throwable e) {
            Map<String, String> error = new HashMap<>();
            error.put("errorCode", "0");
            error.put("errorMessage", "Something went wrong");
            mListenerHandler.handleEvent(activity, "onError", TD_INTERSTITIAL_EVENT, error);
            TLog.error("Something went wrong when fetching/displaying interstitial...", e);
        }
    }

    /**
     * The listener hears onAdFailedToLoad only when validation fails or the queue yields no ad; a
     * null context, a missing queue or a thrown error returns null without calling it.
     */
    @Nullable
    public TMNativeAd fetchNativeAd(Context context, CreativeType creativeType, TMAdListener listener, String placementTag) {
        try {
            boolean invalidConfig = false;

            if (!ValidationLog.notNull(context, "Context is missing!")) {
                return null;
            }

            // Checks run in order, so a null type is reported before a type matching
            // isForAdType(1), and both before an unsupported type.
            if (creativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                invalidConfig = true;
            } else if (creativeType.isForAdType(1)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                invalidConfig = true;
            } else if (!mConfig.supportsCreativeType(creativeType)) {
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + creativeType);
                invalidConfig = true;
            }

            if (!invalidConfig) {
                if (placementTag == null || placementTag.isEmpty()) {
                    placementTag = "default";
                }

                TMAdQueue queue = mQueueManager.getQueue(placementTag, creativeType.name());
                if (queue == null) {
                    TLog.info("No ads for creative type (yet?) !");

                    TMStatsManager statsManager = new TMStatsManager(context);
                    statsManager.sendAdRequest(context, null, null);

                    return null;
                }

                TMAd ad = queue.getAd(context);
                TMStatsManager statsManager = new TMStatsManager(context);
                statsManager.sendAdRequest(context, ad, null);

                if (ad != null) {
                    return new TMNativeAd(ad);
                }
            }

            // Reached when validation failed or the queue returned no ad.
            if (listener != null) {
                listener.onAdFailedToLoad(new TMAdError(0, "No Ad Available"));
            }

            return null;
        } catch (Throwable e) {
            TLog.error("Something went wrong when fetching native ad...", e);
            return null;
        }
    }
}
