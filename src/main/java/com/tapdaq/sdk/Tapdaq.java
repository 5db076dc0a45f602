/*
 * Process-wide singleton facade for the ads SDK, with two paths side by side. The mediation path
 * sends interstitial, video, rewarded, offerwall and mediated-native requests to TMService. It
 * serves its own cross-promo and native adverts through a TDAdService that ownAds builds lazily
 * from the application context, and it starts with initialize(Activity, ..., TMInitListener). The
 * queue path keeps TDQueueManager queues keyed by creative type and placement tag, fed by a
 * TDInitTask that initialize(Context, ...) queues, and reports to TapdaqCallbacks. Both starts
 * persist the credentials in Storage, and shutdown destroys the task manager and the own-ads
 * service and drops the singleton.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAdOptions;
import com.tapdaq.sdk.adnetworks.TMNetworkSelector;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.ads.AdType;
import com.tapdaq.sdk.ads.TDAdService;
import com.tapdaq.sdk.ads.interstitial.InterstitialAd;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.analytics.TapdaqAnalyticsServiceImpl;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.queues.AdQueue;
import com.tapdaq.sdk.queues.TDQueueManager;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;
import com.tapdaq.sdk.tasks.TDInitTask;
import com.tapdaq.sdk.tasks.TDTaskManager;

import java.util.Arrays;
import java.util.Date;

public final class Tapdaq {

    /**
     * Created on the first tapdaq() call and cleared by shutdown, so the next tapdaq() builds a
     * fresh instance with empty state.
     */
    private static Tapdaq instance = null;

    /**
     * Shared by both paths: made lazily by getConfig, or replaced by initializeWithConfiguration
     * and by initialize.
     */
    private TapdaqConfig config;

    private AdSettings adSettings;

    /**
     * Callbacks of the queue path; any non-null callbacks passed to a display or fetch call
     * replace this field for later calls as well.
     */
    private TapdaqCallbacks callbacks;

    private TDStatsManager statsManager;

    /**
     * Set only by a successful initialize(Context, ...); IsInitialised treats null here as not
     * initialised.
     */
    private TDQueueManager queueManager;

    private final TDTaskManager taskManager;

    /**
     * The 4.x mediation. It exists from the start, so adapters can be registered before initialize.
     */
    private final TMService mediation = new TMService();

    /**
     * The 4.x line's own ads: their queues, fed by the launch, and the service that serves them
     * (made on first use, with the app's context).
     */
    private final TMQueueManager ownQueues = new TMQueueManager();
    /**
     * Null until ownAds first runs; ownListeners and ownContext are set in the same step.
     */
    private TDAdService adService;
    private TMListenerHandler ownListeners;
    private Context ownContext;

    /**
     * Static, so TESTING() can read it without the instance; set from the config during
     * initialize(Context, ...).
     */
    private static boolean testAdvertsEnabled = false;

    public static boolean TESTING() {
        return testAdvertsEnabled;
    }

    private Tapdaq() {
        taskManager = TDTaskManager.getInstance();
    }

    /**
     * synchronized keeps two threads from each creating an instance on first access.
     */
    public static synchronized Tapdaq tapdaq() {
        if (instance == null) {
            instance = new Tapdaq();
        }
        return instance;
    }

    /**
     * The 4.x name of tapdaq().
     */
    public static Tapdaq getInstance() {
        return tapdaq();
    }

    public TapdaqConfig config(Context context) {
        return getConfig(context);
    }

    /**
     * Null until a config was made (config(Context), initialize).
     */
    public TapdaqConfig config() {
        return config;
    }

    public TMService getMediationService() {
        return mediation;
    }

    /**
     * The 4.x start: stores the credentials and launches the mediation with the config's placements;
     * the listener hears when the networks are up.
     */
    public void initialize(final Activity activity,
                           final String applicationId,
                           final String clientKey,
                           final TMInitListener listener) {
        // A null listener is replaced by a plain TMInitListener, so the mediation never receives
        // null here.
        mediation.setInitListener(listener == null ? new TMInitListener() : listener);
        StorageBase sb = new Storage(activity);
        sb.putString("applicationId", applicationId);
        sb.putString("clientKey", clientKey);
        // Creates the own-ads service from the activity's application context if it does not yet
        // exist; showInterstitial and the native methods use this same instance.
        ownAds(activity);
        // The init task receives the mediation, the own queues and the placements registered in
        // the config (made lazily if needed), and it goes through the task manager's queue.
        taskManager.executeInQueue(new TDInitTask(activity, mediation, ownQueues, getConfig(activity).getRegisteredPlacements()));
    }

    public void loadInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        mediation.loadInterstitial(activity, placement, listener);
    }

    public void loadVideo(Activity activity, String placement, TMAdListenerBase listener) {
        mediation.loadVideoInterstitial(activity, placement, listener);
    }

    public void loadRewardedVideo(Activity activity, String placement, TMAdListenerBase listener) {
        mediation.loadRewardedVideoInterstitial(activity, placement, listener);
    }

    /**
     * The launch's serving ratio picks the mediation or the SDK's own cross-promo interstitial; the
     * mediation serves when there is no own one for the placement.
     */
    public void showInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        // A null or empty placement becomes the tag "default" for the own-ads lookup, while the
        // mediation still receives the placement as given.
        String tag = placement == null || placement.isEmpty() ? "default" : placement;
        // Short-circuit: when the selector picks mediation, ownAds is not reached. Own ads serve
        // only when mediation is not picked and an own interstitial exists for the tag; e.g. with
        // nothing queued for "menu", the call falls through to mediation.showInterstitial.
        if (!new TMNetworkSelector(activity).useMediation() && ownAds(activity).hasInterstitialAd(activity, getConfig(activity), tag)) {
            // The listener is registered under the interstitial event before the display starts;
            // ownListeners exists because ownAds ran in the condition above.
            ownListeners.addListener(listener, TDAdService.TD_INTERSTITIAL_EVENT);
            adService.displayInterstitialForPlacementTag(activity, getConfig(activity), tag);
        } else {
            mediation.showInterstitial(activity, placement, listener);
        }
    }

    public void showVideo(Activity activity, String placement, TMAdListenerBase listener) {
        mediation.showVideoInterstitial(activity, placement, listener);
    }

    public void showRewardedVideo(Activity activity, String placement, TMRewardAdListenerBase listener) {
        mediation.showRewardedVideo(activity, placement, listener);
    }

    /**
     * True once an advert is queued for the tag and its image is cached.
     */
    public boolean isNativeAdvertReady(Context context, CreativeType creativeType, String tag) {
        return ownAds(context).isNativeAdReady(context, creativeType, tag);
    }

    /**
     * Caches the image of the tag's next advert; the listener hears didLoad once it is on disk.
     */
    public void loadNativeAdvert(Context context, CreativeType creativeType, String tag, TMAdListener listener) {
        // When no advert is found, the listener gets didFailToLoad with code 0 instead of an
        // exception.
        TMNativeAd ad = ownAds(context).getNativeAd(context, creativeType, null, tag);
        if (ad != null) {
            ad.loadImage(context, listener);
        } else {
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad Available"));
        }
    }

    /**
     * Takes the tag's next advert (null when none); the listener hears its display and click.
     */
    @Nullable
    public TMNativeAd getNativeAdvert(Context context, CreativeType creativeType, String tag, TMAdListener listener) {
        // Called for its side effect: it makes sure adService and ownListeners exist before they
        // are used below.
        ownAds(context);
        // Registers the listener under "Cross_Promo" before the fetch, even when the fetch then
        // returns null.
        ownListeners.addListener(listener, "Cross_Promo");
        return adService.fetchNativeAd(context, creativeType, listener, tag);
    }

    /**
     * Loads the adverts of the placements whose tag holds the config's prefix.
     */
    public void loadMoreApps(Activity activity, TMMoreAppsConfig config, TMAdListener listener) {
        ownAds(activity).loadMoreAds(activity, config, listener);
    }

    public void showMoreApps(Activity activity, TMAdListener listener) {
        // Checks readiness first, so an empty More Apps set reports a load failure instead of
        // calling showMoreAds.
        if (ownAds(activity).isMoreAppsReady(activity)) {
            adService.showMoreAds(activity, listener);
        } else {
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad Available"));
        }
    }

    /**
     * The version the SDK sends the ad server.
     */
    public static String getSDKVersion() {
        return "android-sdk_4.10.0";
    }

    /**
     * The first started adapter that can display offerwalls loads one (none of the SDK's own
     * networks can); without one the listener hears as from the mediation.
     */
    public void loadOfferwall(Activity activity, TMAdListener listener) {
        // offerwallAdapter has already told the listener when it returns null, so nothing more is
        // done here.
        TMAdapter adapter = offerwallAdapter(activity, listener);
        if (adapter != null) {
            adapter.loadOfferwall(activity, new TDAdRequest(null, 5, "default", listener));
        }
    }

    public void showOfferwall(Activity activity, TMAdListener listener) {
        TMAdapter adapter = offerwallAdapter(activity, listener);
        if (adapter != null) {
            adapter.showOfferwall(activity, new TDAdRequest(null, 5, "default", listener));
        }
    }

    /**
     * Null, after telling the listener, when no started adapter can display offerwalls.
     */
    private TMAdapter offerwallAdapter(Activity activity, TMAdListener listener) {
        // Adapters are checked in getAllAdapters order; the first one that is both initialised and
        // able to show offerwalls is used.
        for (TMAdapter adapter : mediation.getAllAdapters()) {
            if (adapter.isInitialised(activity) && adapter.canDisplayOfferwall(activity)) {
                return adapter;
            }
        }
        TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
        return null;
    }

    /**
     * The first started adapter that serves mediated native ads for the placement loads one (none
     * of the SDK's own networks does); without one the listener hears as from the mediation.
     */
    public void loadMediatedNativeAd(Activity activity, String placement, TDMediatedNativeAdOptions options, TMAdListener listener) {
        for (TMAdapter adapter : mediation.getAllAdapters()) {
            // All three tests must pass. Arrays.asList(...).contains compares with equals, so the
            // placement must match an entry exactly, and a null placement matches only a null
            // entry.
            if (adapter.isInitialised(activity) && adapter.canDisplayNative(activity) && Arrays.asList(adapter.getPlacements()).contains(placement)) {
                adapter.loadNativeAd(activity, new TDAdRequest(null, 6, placement, options, listener));
                return;
            }
        }
        // Reached only when no adapter passed the loop's tests, because a match returns early.
        TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
    }

    /**
     * The own ads' queues, fed by the launch.
     */
    public TMQueueManager getQueueManager() {
        return ownQueues;
    }

    private TDAdService ownAds(Context context) {
        // Built once per instance from the application context rather than the passed Activity, so
        // the service does not keep a finished activity reachable.
        if (adService == null) {
            ownContext = context.getApplicationContext();
            ownListeners = new TMListenerHandler(ownContext);
            adService = new TDAdService(ownContext, ownQueues, getConfig(context), ownListeners);
        }
        return adService;
    }

    public TapdaqConfig initializeWithConfiguration(Context context) {
        // Replaces any config, including one made earlier by getConfig; a later initialize called
        // with a null config replaces it again.
        this.config = new TapdaqConfig(context);
        return this.config;
    }

    public void initialize(final Context context,
                           final String applicationId,
                           final String clientKey) {
        initialize(context, applicationId, clientKey, null, null);
    }

    public void initialize(final Context context,
                           final String applicationId,
                           final String clientKey,
                           final TapdaqCallbacks callbacks) {
        initialize(context, applicationId, clientKey, callbacks, null);
    }

    public void initialize(final Context context,
                           final String applicationId,
                           final String clientKey,
                           final TapdaqCallbacks callbacks,
                           final TapdaqConfig config) {

        // Callbacks are settled before validation, so even a failed initialize leaves a non-null
        // callbacks object; passing null keeps any existing one.
        if (callbacks == null) {
            callbacks();
        } else {
            this.callbacks = callbacks;
        }

        // Each missing argument gets its own log line. The call then returns before any state is
        // set or credentials are stored, so IsInitialised keeps returning false.
        if (context == null || applicationId == null || applicationId.isEmpty() || clientKey == null || clientKey.isEmpty()) {
            if (context == null) {
                TLog.info("Failed to initialise TAPDAQ. Context is null");
            }
            if (applicationId == null || applicationId.isEmpty()) {
                TLog.info("Failed to initialise TAPDAQ. Application ID is null or empty");
            }
            if (clientKey == null || clientKey.isEmpty()) {
                TLog.info("Failed to initialise TAPDAQ. Client Key is null or empty");
            }
            return;
        }

        // A config from the caller wins; otherwise a new one is built, discarding any config from
        // getConfig or initializeWithConfiguration.
        this.config = config == null ? new TapdaqConfig(context) : config;
        this.adSettings = new AdSettings(context);
        testAdvertsEnabled = this.config.testAdvertsEnabled();

        statsManager = new TDStatsManager(context, applicationId, clientKey);
        final TapdaqAnalyticsServiceImpl analyticsService = new TapdaqAnalyticsServiceImpl(context, applicationId, clientKey);

        this.queueManager = new TDQueueManager(applicationId, clientKey);

        // The stats manager, queue manager, config, analytics service and ad settings created
        // above all go to the task, which runs through the task manager's queue.
        taskManager.executeInQueue(
                new TDInitTask(
                        context,
                        statsManager,
                        queueManager,
                        this.config,
                        analyticsService,
                        adSettings));

        //Persist the credentials so IsInitialised can re-initialise later
        StorageBase sb = new Storage(context);
        sb.putString("applicationId", applicationId);
        sb.putString("clientKey", clientKey);
    }

    /**
     * Returns false on the call that starts re-initialisation, even when the stored credentials
     * let initialize succeed; only a later call can return true.
     */
    public boolean IsInitialised(Context context) {
        // getConfig and getAdSettings can set the first two fields on their own, so in that case
        // statsManager and queueManager decide the result.
        if (config == null || adSettings == null || statsManager == null || queueManager == null) {
            final StorageBase sb = new Storage(context);

            if (sb.contains("applicationId") && sb.contains("clientKey")) {
                TLog.info("TAPDAQ has not been initialised, attempting to reintialise");
                // The three-argument initialize passes null callbacks and a null config, so the
                // existing callbacks stay and a new config is built.
                initialize(
                        context,
                        sb.getString("applicationId"),
                        sb.getString("clientKey"));
            } else {
                TLog.info("TAPDAQ has not been initialised");
            }
            return false;
        }

        return true;
    }

    public void displayInterstitial(final Context context,
                                    final TapdaqCallbacks callbacks) {
        TLog.info("You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        displayInterstitialForPlacementTag(context, callbacks, null);
    }

    public void displayInterstitialForPlacementTag(final Context context,
                                                   final TapdaqCallbacks callbacks,
                                                   final String placementTag) {
        if (ValidationLog.notNull(
                context,
                "Context is missing!")) {
            // Landscape is chosen only when the device is not portrait and the config supports it;
            // otherwise portrait is tried. If neither is supported, nothing is shown and no
            // callback fires.
            if (!TDDeviceInfo.isDevicePortrait(context) &&
                    getConfig(context).supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                this.showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, placementTag);
            } else if (getConfig(context).supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
                this.showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, placementTag);
            }
        } else {
            // The callbacks passed to this method are not used here; the stored callbacks() object
            // hears the failure.
            this.callbacks().didFailToDisplayInterstitial();
        }
    }

    public void displayOverridePortraitInterstitial(final Context context, final TapdaqCallbacks callbacks) {
        this.showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, null);
    }

    public void displayOverrideLandscapeInterstitial(final Context context, final TapdaqCallbacks callbacks) {
        this.showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, null);
    }

    public void displayInterstitial(final Context context) {
        TLog.info("You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        // The empty tag becomes "default" inside showInterstitial.
        displayInterstitial(context, "");
    }

    public void displayInterstitial(final Context context,
                                    final String placementTag) {
        if (ValidationLog.notNull(
                context,
                "Context is missing!")) {
            if (!TDDeviceInfo.isDevicePortrait(context) &&
                    getConfig(context).supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                // Passes the stored callbacks, so showInterstitial keeps them as they are (or
                // skips replacing them when null).
                this.showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, this.callbacks, placementTag);
            } else if (getConfig(context).supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
                this.showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, this.callbacks, placementTag);
            }
        } else {
            this.callbacks().didFailToDisplayInterstitial();
        }
    }

    public void displayOverridePortraitInterstitial(final Context context) {
        this.showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, this.callbacks, null);
    }

    public void displayOverrideLandscapeInterstitial(final Context context) {
        this.showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, this.callbacks, null);
    }

    private void showInterstitial(final Context context,
                                  final CreativeType type,
                                  final TapdaqCallbacks callbacks,
                                  final String placementTag) {
        // Every failure path, including a thrown error, ends in didFailToDisplayInterstitial on
        // the current callbacks.
        try {
            if (callbacks != null) {
                this.callbacks = callbacks;
            }

            if (!ValidationLog.notNull(
                    context,
                    "Context is missing!")) {
                callbacks().didFailToDisplayInterstitial();
                return;
            }

            // IsInitialised may start re-initialisation from stored credentials, but this display
            // still fails.
            if (!IsInitialised(context)) {
                callbacks().didFailToDisplayInterstitial();
                return;
            }

            String locationTag = placementTag;
            if (locationTag == null || locationTag.isEmpty()) {
                locationTag = "default";
            }

            // The queue key is the creative type name plus the tag; e.g. INTERSTITIAL_PORTRAIT
            // with tag "menu" gives "INTERSTITIAL_PORTRAIT-menu", and a null or empty tag gives
            // "INTERSTITIAL_PORTRAIT-default".
            final String queueId = String.format("%s-%s", type.name(), locationTag);
            final AdQueue adQueue = queueManager.getQueueWithTags(queueId);

            if (adQueue == null) {
                TLog.info("No interstitials available (yet?) !");
                this.callbacks().didFailToDisplayInterstitial();
                return;
            }

            // The cast expects the queue to hold an InterstitialAd; a ClassCastException is caught
            // below and reported as a failed display.
            final InterstitialAd interstitialAd = (InterstitialAd) adQueue.fetchAdForDisplay(
                    context,
                    getConfig(context),
                    statsManager,
                    getAdSettings(context));

            if (interstitialAd != null) {
                // The impression is counted and willDisplayInterstitial is sent before show, so
                // both have happened even if show then throws.
                statsManager.updateImpressionCounter(interstitialAd, context, getAdSettings(context));
                this.callbacks().willDisplayInterstitial();
                interstitialAd.show(context, statsManager);
            } else {
                this.callbacks().didFailToDisplayInterstitial();
            }

        } catch (Throwable e) {
            this.callbacks().didFailToDisplayInterstitial();
            TLog.error("Something went wrong when fetching/displaying interstitial...", e);
        }
    }

    @Deprecated // Use new method `fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size)`
    @Nullable
    public NativeAd fetchNativeAd(final Context context, final CreativeType creativeType) {
        // Passes a fresh TapdaqCallbacks, which then replaces the stored callbacks for later
        // calls.
        return fetchNativeAd(context, creativeType, new TapdaqCallbacks(), null);
    }

    @Nullable
    public NativeAd fetchNativeAd(final Context context, final NativeAspectRatio aspectRatio, final NativeSize size) {
        // Delegates to the overload above, which also installs fresh callbacks.
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size));
    }

    @Nullable
    public NativeAd fetchNativeAd(final Context context, final NativeAspectRatio aspectRatio, final NativeSize size, final TapdaqCallbacks callbacks) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size), callbacks, null);
    }

    @Nullable
    public NativeAd fetchNativeAd(final Context context, final NativeAspectRatio aspectRatio, final NativeSize size, final TapdaqCallbacks callbacks, final String placementTag) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size), callbacks, placementTag);
    }

    @Deprecated // Use new method `fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size, TapdaqCallbacks callbacks)`
    @Nullable
    public NativeAd fetchNativeAd(final Context context,
                                  final CreativeType creativeType,
                                  final TapdaqCallbacks callbacks,
                                  final String placementTag) {
        try {
            if (callbacks != null) {
                this.callbacks = callbacks;
            }

            if (!ValidationLog.notNull(
                    context,
                    "Context is missing!")) {
                return null;
            }

            if (!IsInitialised(context)) {
                return null;
            }

            // Checked after IsInitialised, so a null type can still start re-initialisation before
            // it is rejected.
            if (creativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                return null;
            }

            // Interstitial types are refused here, so interstitial queues are drained only through
            // showInterstitial.
            if (creativeType.isAdType(AdType.INTERSTITIAL)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                return null;
            }

            if (!getConfig(context).supportsCreativeType(creativeType)) {
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + creativeType);
                return null;
            }

            String locationTag = placementTag;
            if (locationTag == null || locationTag.isEmpty()) {
                locationTag = "default";
            }

            final String queueId = String.format("%s-%s", creativeType.name(), locationTag);
            final AdQueue adQueue = queueManager.getQueueWithTags(queueId);

            if (adQueue == null) {
                TLog.info("No ads for creative type (yet?) !");
                return null;
            }

            final NativeAd nativeAd = (NativeAd) adQueue.fetchAdForDisplay(
                    context,
                    getConfig(context),
                    statsManager,
                    getAdSettings(context));

            // The settings, stats manager and requested type are attached only when an ad was
            // fetched; a null from the queue is returned as is.
            if (nativeAd != null) {
                nativeAd.setAdSettings(getAdSettings(context));
                nativeAd.setStatsManager(statsManager);
                nativeAd.setCreativeType(creativeType);
            }
            return nativeAd;

        } catch (Throwable e) {
            // Any Throwable, including Errors, is logged and turned into a null result.
            TLog.error("Something went wrong when fetching native ad...", e);
            return null;
        }
    }

    /**
     * Lazy: the first caller's context builds the config, and later calls ignore their context.
     */
    private TapdaqConfig getConfig(final Context context) {
        if (config == null) {
            config = new TapdaqConfig(context);
        }

        return config;
    }

    private AdSettings getAdSettings(final Context context) {
        if (adSettings == null) {
            this.adSettings = new AdSettings(context);
        }
        return adSettings;
    }

    /**
     * Never returns null; a default TapdaqCallbacks is created on demand and kept.
     */
    public TapdaqCallbacks callbacks() {
        if (callbacks == null) {
            callbacks = new TapdaqCallbacks();
        }
        return callbacks;
    }

    /**
     * Method to call from all activity onResume calls; reads the time recorded by onPauseActivity
     *
     * @param activity {@link Activity}
     */
    public void onResumeActivity(final Activity activity) {
        StorageBase prefs = new Storage(activity);
        // Reads the time that onPauseActivity stored; a value of 0 skips the elapsed-time check.
        long lastActiveTime = prefs.getLong(TKEYS.LAST_ACTIVE);
        if (lastActiveTime != 0) {
            long now = new Date().getTime();
            // Elapsed milliseconds since the last pause; e.g. a pause at 1,000,000 and a resume at
            // 1,090,000 give 90,000, above the 60,000 ms (one minute) threshold.
            long timeSinceNotActive = now - lastActiveTime;
            if (timeSinceNotActive > 60000) {
            }
        }
    }

    /**
     * Method to call from all activity onPause calls to track when the user interacts with your app, and the time they leave for
     *
     * @param activity {@link Activity}
     */
    public void onPauseActivity(final Activity activity) {
        /* Record when app was last active */
        StorageBase prefs = new Storage(activity);
        // Stores the current epoch milliseconds under TKEYS.LAST_ACTIVE, the key that
        // onResumeActivity reads.
        prefs.putLong(TKEYS.LAST_ACTIVE, new Date().getTime());
    }

    public void onTerminate() {
        shutdown();
    }

    void shutdown() {
        // The null checks cover the task manager and the lazily built own-ads service; adService
        // is destroyed with the application context it was built from.
        if (taskManager != null) {
            taskManager.destroy();
        }
        if (adService != null) {
            adService.destroy(ownContext);
        }

        // Clearing the static reference makes the next tapdaq() build a new instance; callers
        // still holding this one keep its fields.
        instance = null;
    }
}
