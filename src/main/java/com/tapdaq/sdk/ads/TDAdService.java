/*
 * Serves cross-promotional ads out of placement queues held by a queue manager. Interstitials are
 * launched in their own activity, native ads are returned as wrapper objects, and a "more apps"
 * screen is preloaded across several placements and then shown. Most fetch paths turn an empty tag
 * into "default", look up a queue by tag and creative type name, record an ad request through a
 * stats manager, and report outcomes through the listener handler. A local broadcast receiver
 * registered in the constructor turns activity broadcasts into interstitial events or a more-apps
 * close callback, and destroy unregisters it. The more-apps counters are shared between
 * loadMoreAds and the per-placement listeners it creates, and showMoreAds reuses the config stored
 * by the last load.
 */
package com.tapdaq.sdk.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ValidationLog;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.queues.TMAdQueue;
import com.tapdaq.sdk.queues.TMQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TDAdService {

    /**
     * Intent action the receiver is registered for in the constructor; only local broadcasts with
     * this action reach ServiceReceiver.
     */
    public static final String TD_EVENTS = "TAPDAQ_ADS";
    /**
     * Event name passed with every interstitial callback routed through the listener handler,
     * whether from this class or from the receiver.
     */
    public static final String TD_INTERSTITIAL_EVENT = "Tapdaq_Interstitial";

    private final TMQueueManager mQueueManager;
    private final TapdaqConfig mConfig;
    private final TMListenerHandler mListenerHandler;

    private final BroadcastReceiver mReceiver = new ServiceReceiver();

    /**
     * Replaced on each loadMoreAds call. Its placement prefix selects which placements count as
     * more-apps slots, and showMoreAds serialises it for the activity.
     */
    private TMMoreAppsConfig mMoreAppsConfig = new TMMoreAppsConfig();
    /**
     * Number of more-apps placements still loading. It is set to -1 after the final result is
     * posted, so later callbacks decrement away from zero and cannot report a second time.
     */
    private int mPendingMoreApps = 0;
    /**
     * Placements that ended up with an ad, counting both those ready before the load and those
     * that loaded. Once nothing is pending, it decides between didLoad and a no-fill failure.
     */
    private int mSuccessfulMoreApps = 0;
    /**
     * Listener of the last shown more-apps screen, kept until the receiver sees its onClose
     * broadcast and then cleared.
     */
    private TMAdListener mMoreAppsListener;

    public TDAdService(Context context,
                       TMQueueManager queueManager,
                       TapdaqConfig config,
                       TMListenerHandler listenerHandler){
        mQueueManager = queueManager;
        mConfig = config;
        mListenerHandler = listenerHandler;
        // Registration ties delivery of activity events to this instance; it stays registered
        // until destroy is called with a context.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter(TD_EVENTS));
    }

    public void destroy(Context context){
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns true only when the interstitial activity is declared in the manifest and the queue
     * for the placement and orientation has an ad. The queue is only read with getAd and no ad
     * request is recorded. Unlike displayInterstitial, the placement is not defaulted, so a null
     * or empty value goes to the queue manager as is.
     */
    public boolean hasInterstitialAd(Context context, TapdaqConfig config, String placement){
        if(!isActivityAvailable(context, TMInterstitialActivity.class)){
            TLog.debug("Activity not available. Have you added TMInterstitialActivity to the AndroidManifest.xml?");
            return false;
        }
        if(mQueueManager != null) {

            // Portrait is the fallback. Landscape is chosen only on a non-portrait device whose
            // config supports landscape creatives, the same test
            // displayInterstitialForPlacementTag uses first.
            CreativeType creativeType = CreativeType.INTERSTITIAL_PORTRAIT;
            if (!TDDeviceInfo.isDevicePortrait(context) && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                creativeType = CreativeType.INTERSTITIAL_LANDSCAPE;
            }

            TMAdQueue queue = mQueueManager.getQueue(placement, creativeType.name());

            if (queue != null && queue.getAd(context) != null) {
                TLog.debug("Has cross promo interstitial");
                return true;
            }
        }
        TLog.debug("No cross promo interstitial");
        return false;
    }

    /**
     * Picks the creative type by orientation and delegates to displayInterstitial. On a landscape
     * device without landscape support it falls back to portrait, and if portrait is unsupported
     * too, nothing is shown and no event is raised.
     */
    public void displayInterstitialForPlacementTag(Activity activity, TapdaqConfig config, String tag){

        TLog.debug("Display Cross Promo Ad");
        if(ValidationLog.notNull(activity, "Context is missing!")){
            if(!TDDeviceInfo.isDevicePortrait(activity) && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE))
            {
                displayInterstitial(activity, CreativeType.INTERSTITIAL_LANDSCAPE, tag);
            }else if(config.supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)){
                displayInterstitial(activity, CreativeType.INTERSTITIAL_PORTRAIT, tag);
            }
        }else{
            TLog.debug("displayInterstitialForPlacementTag - Activity null");
        }
    }

    /**
     * Any Throwable is caught and turned into an onError event, so a failure while fetching or
     * showing never reaches the caller.
     */
    private void displayInterstitial(Activity activity, CreativeType creativeType, String tag){

        try {
            if (!ValidationLog.notNull(activity, "Context is missing!"))
                return;

            // Null and empty tags share the "default" queue, as in the native ad paths.
            if(tag == null || tag.isEmpty()){
                tag = "default";
            }

            TLog.debug("Display Interstitial With Tag: " + tag);
            TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());
            // A missing queue raises onError and still records an ad request with a zero size and
            // no ad, so the unfilled request is counted.
            if(queue == null){
                TLog.info("No interstitials available (yet?) !");
                Map<String, String> eventData = new HashMap<String, String>();
                eventData.put("errorCode", "0");
                eventData.put("errorMessage", "No Interstitials Available");
                mListenerHandler.handleEvent(activity, "onError", TD_INTERSTITIAL_EVENT, eventData);
                TMStatsManager tmStatsManager = new TMStatsManager(activity);
                tmStatsManager.sendAdRequest(activity ,null, new TMAdSize(0,0), TMAdType.getString(1), tag);
                return;
            }

            // The ad is passed to the activity as its string form together with the tag. After the
            // activity starts, onShow fires and the display is added to the frequency tracker.
            TMAd ad = queue.getAd(activity);
            TMStatsManager tmStatsManager = new TMStatsManager(activity);
            tmStatsManager.sendAdRequest(activity,ad, null, TMAdType.getString(1), tag);
            if (ad != null) {
                Intent intent = new Intent(activity, TMInterstitialActivity.class);
                intent.putExtra("Ad", ad.toString());
                intent.putExtra("Tag", tag);
                activity.startActivity(intent);
                mListenerHandler.handleEvent(activity, "onShow", TD_INTERSTITIAL_EVENT, null);
                TMFrequencyTracker frequencyTracker = new TMFrequencyTracker(activity);
                frequencyTracker.addDisplay(ad);
            } else {
                // An existing queue that yields no ad only logs; unlike the missing-queue case, no
                // onError event is raised.
                TLog.info("No interstitials available (yet?) !");
            }
        }catch (Throwable ex){
            Map<String, String> eventData = new HashMap<String, String>();
            eventData.put("errorCode", "0");
            eventData.put("errorMessage", "Something went wrong");
            mListenerHandler.handleEvent(activity, "onError", TD_INTERSTITIAL_EVENT, eventData);
            TLog.error("Something went wrong when fetching/displaying interstitial...", ex);
        }
    }

    /**
     * Applies the same creative-type checks as getNativeAd in a single expression. A ready ad also
     * needs its image available, so an ad whose image is missing counts as not ready.
     */
    public boolean isNativeAdReady(Context context, CreativeType creativeType, String tag) {
        // A check peeks at the queue as getNativeAd does, but records no ad request.
        TMAdQueue queue = creativeType == null || creativeType.isForAdType(1) || !mConfig.supportsCreativeType(creativeType) ? null : mQueueManager.getQueue(tag == null || tag.isEmpty() ? "default" : tag, creativeType.name());
        TMAd ad = queue == null ? null : queue.getAd(context);
        TMNativeAd nativeAd = ad == null ? null : new TMNativeAd(ad, creativeType, tag);
        if(nativeAd != null){
            return nativeAd.getImage(context) != null;
        }
        TLog.error("No Ad Available");
        return false;
    }


    /**
     * Reads the queue with getAd, like isNativeAdReady, and records the request. A missing context
     * or a missing queue returns null without notifying the listener. A rejected creative type or
     * an empty queue calls DidFailToLoad.
     */
    @Nullable
    public TMNativeAd getNativeAd(Context context, CreativeType nativeCreativeType, TMAdListener listener, String tag){

        try {

            boolean hasError = !ValidationLog.notNull(context, "Context is missing!");
            if(hasError)
                return null;

            if (nativeCreativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                hasError = true;
            } else if (nativeCreativeType.isForAdType(1)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                hasError = true;
            }else if(!mConfig.supportsCreativeType(nativeCreativeType)){
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + nativeCreativeType);
                hasError = true;
            }

            if (!hasError) {

                if(tag == null || tag.isEmpty()){
                    tag = "default";
                }

                TMAdQueue queue = mQueueManager.getQueue(tag, nativeCreativeType.name());

                if (queue == null) {
                    TLog.info("No ads for creative type (yet?) !");
                    TMStatsManager tmStatsManager = new TMStatsManager(context);
                    // Records the unfilled request with a zero size under the same ad type string
                    // used when an ad is found.
                    tmStatsManager.sendAdRequest(context ,null, new TMAdSize(0,0), TMAdType.getString(4), tag);
                    return null;
                }
                TMAd ad = queue.getAd(context);
                TMStatsManager tmStatsManager = new TMStatsManager(context);
                tmStatsManager.sendAdRequest(context, ad, null, TMAdType.getString(4), tag);
                if (ad != null) {
                    return new TMNativeAd(ad, nativeCreativeType, tag);
                }
            }

            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad Available"));
            return null;

        }catch (Throwable ex){
            TLog.error("Something went wrong when fetching native ad...", ex);
            return null;
        }

    }

    /**
     * Same validation, defaulting and reporting as getNativeAd. The only difference is that the ad
     * comes from popAd instead of getAd.
     */
    @Nullable
    public TMNativeAd fetchNativeAd(Context context, CreativeType nativeCreativeType, TMAdListener listener, String tag){

        try {

            boolean hasError = !ValidationLog.notNull(context, "Context is missing!");
            if(hasError)
                return null;

            if (nativeCreativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                hasError = true;
            } else if (nativeCreativeType.isForAdType(1)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                hasError = true;
            }else if(!mConfig.supportsCreativeType(nativeCreativeType)){
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + nativeCreativeType);
                hasError = true;
            }

            if (!hasError) {

                if(tag == null || tag.isEmpty()){
                    tag = "default";
                }

                TMAdQueue queue = mQueueManager.getQueue(tag, nativeCreativeType.name());

                if (queue == null) {
                    TLog.info("No ads for creative type (yet?) !");
                    TMStatsManager tmStatsManager = new TMStatsManager(context);
                    tmStatsManager.sendAdRequest(context ,null, new TMAdSize(0,0), TMAdType.getString(4), tag);
                    return null;
                }
                TMAd ad = queue.popAd(context);
                TMStatsManager tmStatsManager = new TMStatsManager(context);
                tmStatsManager.sendAdRequest(context ,ad, null, TMAdType.getString(4), tag);
                if (ad != null) {
                    return new TMNativeAd(ad, nativeCreativeType, tag);
                }
            }

            // Reached both for a rejected creative type and for a queue that returned no ad.
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad Available"));
            return null;

        }catch (Throwable ex){
            TLog.error("Something went wrong when fetching native ad...", ex);
            return null;
        }

    }


    /* MORE APPS */

    /**
     * Check whether any more apps placement has an ad ready
     * @return true if 1+ tags have ads
     */
    public boolean isMoreAppsReady(Context context){

        // Counts ready placements whose tag contains the more-apps prefix, checking medium square
        // creatives only; one ready placement is enough. The config here comes from the SDK
        // singleton rather than mConfig.
        int readyCount = 0;

        CreativeType creativeType = CreativeType.SQUARE_MEDIUM;

        TapdaqConfig config = Tapdaq.getInstance().config(context);

        for (TapdaqPlacement placement : config.getRegisteredPlacements()) {
            // This is a substring match, so a tag containing the prefix anywhere is included.
            if(placement.getTag().contains(mMoreAppsConfig.getPlacementPrefix())){

                String tag = placement.getTag();
                if(Tapdaq.getInstance().isNativeAdvertReady(context, creativeType, tag)){
                    readyCount += 1;
                }
            }
        }

        return (readyCount > 0);
    }

    /**
     * Load all ads for more apps using current config
     */
    public void loadMoreAds(Context context, TMMoreAppsConfig config, TMAdListener listener){

        // The counters are reset before counting. Listeners created by an earlier load share these
        // same fields.
        mPendingMoreApps = 0;
        mSuccessfulMoreApps = 0;
        mMoreAppsConfig = config;

        CreativeType creativeType = CreativeType.SQUARE_MEDIUM;

        List<String> placements = new ArrayList<>();

        // Example: with three matching placements and one already ready, pending becomes 2,
        // successful becomes 1, and two loads start.
        for (TapdaqPlacement placement : mConfig.getRegisteredPlacements()) {
            if(placement.getTag().contains(config.getPlacementPrefix())){

                String tag = placement.getTag();
                if(!Tapdaq.getInstance().isNativeAdvertReady(context, creativeType, tag)){
                    mPendingMoreApps += 1;
                    placements.add(placement.getTag());
                }else{
                    mSuccessfulMoreApps += 1;
                }
            }
        }

        // Loads start only after counting finishes, so a callback that arrives during this loop
        // sees the full pending count.
        for (String placementTag : placements) {
            Tapdaq.getInstance().loadNativeAdvert(context, creativeType, placementTag, new MoreAppsAdListener(context, listener));
        }

        // With nothing pending no callback will arrive, so the result is reported here. It is
        // didLoad if any placement was already ready, otherwise a "No Fill" error; zero matching
        // placements also end in failure.
        if(mPendingMoreApps == 0 && listener != null){
            if(mSuccessfulMoreApps > 0){
                listener.didLoad();
            }else{
                listener.didFailToLoad(new TMAdError(0, "No Fill"));
            }
        }

    }

    /**
     * Display More Apps UI if available
     */
    public void showMoreAds(Activity activity, TMAdListener listener){

        // A null activity or an undeclared activity goes to DidFailToLoad with the manifest
        // message. Otherwise the config from the last loadMoreAds is sent as Gson JSON under
        // "CONFIG".
        if(activity != null && isActivityAvailable(activity, TMMoreAppsActivity.class)){

            if(listener != null){
                // willDisplay comes before startActivity and didDisplay after it. The listener is
                // stored so that the close broadcast can reach it.
                listener.willDisplay();
            }

            String config = new Gson().toJson(mMoreAppsConfig);
            Intent intent = new Intent(activity, TMMoreAppsActivity.class);
            intent.putExtra("CONFIG", config);
            activity.startActivity(intent);

            mMoreAppsListener = listener;
            if(listener != null){
                listener.didDisplay();
            }
        } else {
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "TMMoreAppsActivity missing from AndroidManifest.xml"));
        }
    }

    /* HELPER METHODS */

    public boolean isActivityAvailable(Context context, Class<?> type){
        // Resolves an explicit intent against the package manager. An empty result means the class
        // is not declared as an activity in the manifest, which is logged with the class name.
        Intent intent = new Intent(context, type);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0) {
            return true;
        }
        TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", type.getName()));
        return false;
    }

    /**
     * Events starting with "on" for the interstitial type go to the listener handler. A "MoreApps"
     * onClose reaches the stored listener on the main thread, and other broadcasts are ignored.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("action");
            String type = intent.getStringExtra("type");
            if(event.startsWith("on") && type.equalsIgnoreCase(TMAdType.getString(1))){
                mListenerHandler.handleEvent(context, event, TD_INTERSTITIAL_EVENT, null);
            }else if(type.equalsIgnoreCase("MoreApps")
                    && event.equalsIgnoreCase("onClose")
                    && mMoreAppsListener != null){

                // The listener is cleared inside the posted runnable, after didClose has run, so
                // only one close is delivered per show.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mMoreAppsListener.didClose();
                        mMoreAppsListener = null;
                    }
                });
            }
        }
    }

    /**
     * One instance is created per loading placement in loadMoreAds. Each decrements the shared
     * pending counter, and only the callback that brings it to zero posts the final result on the
     * main looper.
     */
    private class MoreAppsAdListener extends TMAdListener {

        private TMAdListener mListener;
        private Context mContext;

        MoreAppsAdListener(Context context, TMAdListener moreAppsListener){
            mContext = context;
            mListener = moreAppsListener;
        }

        @Override
        public void didLoad() {
            super.didLoad();
            mPendingMoreApps -= 1;
            mSuccessfulMoreApps += 1;
            // Example: with pending 2 and successful 1, the first didLoad gives 1 and 2, and the
            // second gives 0 and 3, posting didLoad once.
            if(mPendingMoreApps == 0 && mListener != null && mContext != null){
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.didLoad();
                    }
                });
                // Setting -1 and a null context stops any later callback from reporting again.
                mPendingMoreApps = -1;
                mContext = null;
            }
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            super.didFailToLoad(error);
            mPendingMoreApps -= 1;

            // A failure that brings pending to zero still reports didLoad if any placement
            // succeeded, whether it was ready before the load or loaded during it.
            if(mPendingMoreApps == 0 && mListener != null && mContext != null){
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // mSuccessfulMoreApps is read when the runnable runs on the main thread,
                        // not when it was posted.
                        if(mSuccessfulMoreApps > 0){
                            mListener.didLoad();
                        }else{
                            mListener.didFailToLoad(new TMAdError(0, "NO FILL"));
                        }
                    }
                });
                mPendingMoreApps = -1;
                mContext = null;
            }
        }
    }


}
