/*
 * Holds the SDK's process-wide state in a lazily created singleton: configuration, settings, the
 * last context and callbacks, ad queues, a reference-counted bitmap cache and per-creative
 * impression counters. initialize validates its arguments and hands the real work to an
 * SdkInitTask on a background thread, and the initialized flag only turns true when
 * markInitialized is called. Interstitial display and native fetch calls first store the passed
 * context and callbacks, then fall back to reinitializing from stored config and settings if
 * needed, then take the next ad from the matching queue. Many getters load their state lazily
 * through the helper using the stored context, so a context must have been set before they run.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class for all things Tapdaq
 */
public class Tapdaq {

    /**
     * Created by the first tapdaq() call; nothing in this class assigns it again.
     */
    private static Tapdaq instance = null;
    private final AnalyticsTrackerApi analyticsTracker = new AnalyticsTracker();
    private final QueueIdFetcher queueIdFetcher = new QueueIdFetcherImpl();
    private final TapdaqHelper controller = new TapdaqHelper();
    private SdkParams settings;
    private ImpressionTracker impressionTracker;
    private TapdaqConfig config;
    private DisplayQueue displayQueue;
    
    /**
     * Maps creative id to impression count; stays null until getFrequencyCounts loads the stored
     * counters.
     */
    private ConcurrentHashMap frequencyCounts;

    /**
     * Untagged queues keyed by CreativeType; used when a caller passes a null or empty placement
     * tag, and filled from stored queues by loadQueues.
     */
    private Map queues = new ConcurrentHashMap<CreativeType, AdQueue>();
    /**
     * Tagged queues keyed by a "TYPE-tag" string such as "INTERSTITIAL_PORTRAIT-menu", built by
     * buildPlacementQueues.
     */
    private Map placementQueues = new ConcurrentHashMap<String, AdQueue>();
    /**
     * sizeOf isn't overridden, so each entry counts as 1 and the limit is an entry count: with a
     * 256 MiB heap, 268435456 / 1024 / 8 gives 32768 entries. Each value pairs a bitmap with how
     * many ads currently hold it.
     */
    private android.support.v4.util.LruCache<String, Pair<Bitmap, Integer>> bitmapCache =
            new LruCache((int) Runtime.getRuntime().maxMemory() / 1024 / 8);

    private TapdaqCallbacks callbacks;
    private Context context;

    private boolean initialized = false;
    /**
     * True from the start of initialize until clearInitializing is called or setup fails;
     * reinitialize checks it to avoid starting a second init while one runs.
     */
    private boolean initializing = false;
    /**
     * True while a ShowRequest runs; displayAd queues further events until clearDisplaying resets
     * it.
     */
    private boolean displaying = false;

    private Tapdaq() {
    }

    public static Tapdaq tapdaq() {
        if (instance == null) {
            instance = new Tapdaq();
        }
        return instance;
    }

    Context getContext() {
        if (context == null) {
            Log.e("TAPDAQ", "Lost the context! Tapdaq won't work until it's back up.");
        }

        return context;
    }

    /**
     * Replaces any existing config with a fresh default and returns it so builder calls can be
     * chained; reinitialize depends on this returned object to finish with initialize.
     */
    public TapdaqConfig initializeWithConfiguration() {
        this.config = new TapdaqConfig();

        return config;
    }

    public void initialize(String applicationId, String clientKey, Context context) {
        initialize(applicationId, clientKey, context, new TapdaqCallbacks());
    }

    /**
     * Context and callbacks are stored before validation so the init task and the failure paths
     * can reach them. A config set earlier through initializeWithConfiguration is kept; otherwise
     * a default is used.
     */
    public void initialize(String applicationId, String clientKey, Context context, TapdaqCallbacks callbacks) {
        try {
            if (initialized){
                return;
            }

            initializing = true;

                this.context = context;

            this.callbacks = callbacks; // set state first
            if (!controller.validateInitParams(applicationId, clientKey, context)) {
                initializing = false;
                return;
            }
            if (config == null) {
                config = new TapdaqConfig();
            }

            SdkInitTask initTask = new SdkInitTask(applicationId, clientKey, context);
            this.controller.startThread(initTask, 1);

        } catch (Throwable t) {
            initializing = false;
            Log.e("TAPDAQ", "Something went wrong...", t);
        }
    }

    void clearInitializing() {
        this.initializing = false;
    }

    void clearDisplaying() {
        this.displaying = false;
    }

    public void displayInterstitial(Context context, TapdaqCallbacks callbacks) {
        Log.i("TAPDAQ", "You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        displayInterstitialForPlacementTag(context, callbacks, null);
    }

    /**
     * Landscape is chosen only when the device is landscape and the config supports it; otherwise
     * portrait if supported. If neither is supported the call returns without any callback.
     */
    public void displayInterstitialForPlacementTag(Context context, TapdaqCallbacks callbacks, String placementTag) {
        boolean isLandscape = controller.isLandscape(context);
        if (isLandscape && getConfig().supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, placementTag);
        } else if (getConfig().supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
            showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, placementTag);
        }
    }

    /**
     * Skips both the orientation check and the supportsCreativeType check.
     */
    public void displayOverridePortraitInterstitial(Context context, TapdaqCallbacks callbacks) {
        showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, null);
    }

    public void displayOverrideLandscapeInterstitial(Context context, TapdaqCallbacks callbacks) {
        showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, null);
    }

    public void displayInterstitial(Context context) {
        Log.i("TAPDAQ", "You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        // The empty tag is treated like null by showInterstitial, so the untagged queue is used.
        displayInterstitial(context, "");
    }

    public void displayInterstitial(Context context, String placementTag) {
        boolean isLandscape = controller.isLandscape(context);
        if (isLandscape && getConfig().supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            // Uses the callbacks stored by the last initialize, show or fetch call, or default
            // ones when none are stored yet.
            showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, getCallbacks(), placementTag);
        } else if (getConfig().supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
            showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, getCallbacks(), placementTag);
        }
    }

    public void displayOverridePortraitInterstitial(Context context) {
        showInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, getCallbacks(), null);
    }

    public void displayOverrideLandscapeInterstitial(Context context) {
        showInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, getCallbacks(), null);
    }

    /**
     * Display one of the queued adverts
     */
    private void showInterstitial(Context context, CreativeType callerCreativeType, TapdaqCallbacks callbacks, String placementTag) {
        try {
            this.context = context;
            this.callbacks = callbacks;

            // Context and callbacks are stored before this check, so later lazy getters use the
            // new context.
            if (!Validator.validate(context, "Context is missing!")) {
                callbacks.didFailToDisplayInterstitial();
                return;
            }

            // A true result may only mean reinitialization was started, so the queue lookup below
            // can still find nothing.
            if(!ensureInitialized(context)) {
                callbacks.didFailToDisplayInterstitial();
                return;
            }

            // Must match the key format in buildPlacementQueues; with tag "menu" and portrait type
            // this is "INTERSTITIAL_PORTRAIT-menu".
            String key = String.format("%s-%s", callerCreativeType.name(), placementTag);

            AdQueue queue = null;
            if(placementTag == null || placementTag.isEmpty()) {
                queue = (AdQueue) queues.get(callerCreativeType);
            }
            else {
                queue = (AdQueue) placementQueues.get(key);
            }

            if (queue != null) {
                AdLoadListener advert = (AdLoadListener) queue.getNextAd();
                if (advert != null) {
                    // The impression is recorded and willDisplayInterstitial fired before the ad
                    // is handed to the UI runner.
                    recordImpression(advert, context);
                    callbacks.willDisplayInterstitial();

                    controller.runOnUiSafely(context, advert);
                } else {
                    callbacks.didFailToDisplayInterstitial();
                }
            } else {
                Log.i("TAPDAQ", "No interstitials available (yet?) !");
                callbacks.didFailToDisplayInterstitial();
            }
        } catch (Throwable t) {
            // Every failure path, including thrown errors, ends in didFailToDisplayInterstitial on
            // the stored callbacks.
            callbacks.didFailToDisplayInterstitial();
            Log.e("TAPDAQ", "Something went wrong when fetching/displaying interstitial...", t);
        }
    }

    /**
     * Created lazily on first use by displayAd.
     */
    DisplayQueue getDisplayQueue() {
        // NPE safe
        if (displayQueue == null) {
            displayQueue = new DisplayQueue();
        }
        return displayQueue;
    }

    /**
     * Try to fetch a native advert.
     *
     * @return a NativeAd, or null if nothing is available
     */
    @Nullable
    @Deprecated
    public NativeAd fetchNativeAd(Context context, CreativeType callerCreativeType) {
        // Uses fresh default callbacks and no tag, so stored callbacks are replaced by ones that
        // do nothing.
        return fetchNativeAd(context, callerCreativeType, new TapdaqCallbacks(), null);
    }

    /**
     * Try to fetch a native advert.
     *
     * @return a NativeAd, or null if nothing is available
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size) {
        // Delegates to the two-argument CreativeType overload, which in turn supplies default
        // callbacks.
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size));
    }

    /**
     * Try to fetch a native advert.
     *
     * @return a NativeAd, or null if nothing is available
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size, TapdaqCallbacks callbacks) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size), callbacks, null);
    }

    /**
     * Try to fetch a native advert.
     *
     * @return a NativeAd, or null if nothing is available
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size, TapdaqCallbacks callbacks, String placementTag) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, size), callbacks, placementTag);
    }

    /**
     * Try to fetch a native advert.
     *
     * @return a NativeAd, or null if nothing is available
     */
    @Nullable
    @Deprecated
    public NativeAd fetchNativeAd(Context context, CreativeType callerCreativeType, TapdaqCallbacks callbacks, String placementTag) {
        // Checks run in order: initialization, non-null type, not an interstitial type, type
        // supported by config; each failure logs and returns null.
        try {
            this.context = context;
            this.callbacks = callbacks;

            if (!ensureInitialized(context)) {
                return null;
            }

            if (callerCreativeType == null) {
                Log.e("TAPDAQ", "CreativeType is missing when attempting to fetch native ad!");
                return null;
            }

            if (callerCreativeType.isOfType(AdType.INTERSTITIAL)) {
                Log.e("TAPDAQ", "Can't fetch interstitial ad with this method!");
                return null;
            }

            if (!getConfig().supportsCreativeType(callerCreativeType)) {
                Log.e("TAPDAQ", "Can't fetch unsupported creativeType! creativeType=" + callerCreativeType);
                return null;
            }

            String key = String.format("%s-%s", callerCreativeType.name(), placementTag);

            AdQueue queue = null;
            if(placementTag == null || placementTag.isEmpty()) {
                // Same queue selection as showInterstitial: null or empty tag means the untagged
                // queue.
                queue = (AdQueue) queues.get(callerCreativeType);
            }
            else {
                queue = (AdQueue) placementQueues.get(key);
            }

            if (queue == null) {
                Log.i("TAPDAQ", "No ads for creative type (yet?) !");
                return null;
            }

            // If the queue holds a non-native ad the cast throws and the catch below returns null.
            NativeAd nativeAd = (NativeAd) queue.getNextAd();
            if (nativeAd != null) {
                // The creative type is stored on the ad so triggerDisplay and triggerClick build
                // their events with it.
                nativeAd.setCreativeType(callerCreativeType);
            }
            return nativeAd;
        } catch (Throwable t) {
            Log.e("TAPDAQ", "Something went wrong when fetching native ad...", t);
            return null;
        }
    }

    /**
     * Returns true both when already initialized and when it only started a reinitialization,
     * which continues in the background.
     */
    private boolean ensureInitialized(Context context) {
        if (!initialized) {
            Log.w("TAPDAQ", "Tapdaq has not been initialized... attempting to reinitialize.");

            // Reinitialize only if the SDK has been initialized before
            if (!controller.wasInitializedBefore(context)) {
                Log.w("TAPDAQ", "Tapdaq has not been initialized at all."
                        + " Tapdaq will never be able to display ads in this state.");
                return false;
            } else {
                Log.w("TAPDAQ", "Tapdaq has previously been initialized."
                        + " Reinitializing now.");
                reinitialize(context);
            }
        }

        return true;
    }

    /**
     * Initialize again with the stored configuration and settings.
     */
    private void reinitialize(Context context) {
        // Skipped while an initialization is in flight, though ensureInitialized still returns
        // true.
        if(!this.initializing) {
            // Read before initializeWithConfiguration replaces the config with a default one.
            TapdaqConfig storedConfig = getConfig();
            // Copies every stored setting onto the fresh config, then initializes with the
            // application id and client key from the stored settings.
            initializeWithConfiguration()
                    .withMaxNumberOfCachedAdverts(storedConfig.getMaxCachedAdverts())
                    .setCreativeTypes(storedConfig.getCreativeTypes())
                    .withIDFABlocking(storedConfig.getIdfaBlocking())
                    .withTestAdvertsEnabled(storedConfig.getTestAdvertsEnabled())
                    .withFrequencyCapping(storedConfig.getFrequencyCap(), storedConfig.getFrequencyCapDurationInDays())
                    .initialize(getSettings().getApplicationId(), getSettings().getClientKey(), context);
        }
    }

    /*package*/ void displayAd(AdvertDetails advert, Context context) {
        // Shows are serialized: the first event starts a ShowRequest thread, later ones wait in
        // the DisplayQueue until displaying is cleared. NativeAd sends both display and click
        // events through here.
        if (displaying) {
            getDisplayQueue().enqueue(advert, context);
        } else {
            ShowRequest showRequest = new ShowRequest(advert, context);
            this.displaying = true;
            this.controller.startThread(showRequest, 1);
        }
    }

    /**
     * Cache bitmap image.
     *
     * @param imageUrl
     * @param image
     */
    void cacheBitmap(String imageUrl, Bitmap image) {
        // Reference counting: each call adds one holder and stores the newest bitmap. Example: two
        // ads caching the same URL give a count of 2; one release leaves 1, a second removes the
        // entry.
        Pair<Bitmap, Integer> imageCountPair = bitmapCache.get(imageUrl);
        if (imageCountPair == null) {
            bitmapCache.put(imageUrl, new Pair(image, 1));
        } else {
            int imageCount = imageCountPair.second;
            bitmapCache.put(imageUrl, new Pair(image, imageCount + 1));
        }
    }

    /**
     * Returns cached Bitmap or null if it doesn't exist.
     *
     * @param imageUrl
     * @return the cached Bitmap, or null
     */
    @Nullable
    Bitmap getCachedBitmap(String imageUrl) {
        // Doesn't change the holder count, though the lookup does refresh the entry's LRU
        // position.
        Pair<Bitmap, Integer> imageCountPair = bitmapCache.get(imageUrl);
        return imageCountPair != null ? imageCountPair.first : null;
    }

    /**
     * Release bitmap connected with passed ad.
     *
     * @param ad
     */
    void releaseAd(Ad ad) {
        // Releases once for each key the ad cached: the creative image URL, plus
        // getIconUrl() for native ads.
        releaseBitmap(ad.getCreative().getImageUrl());

        if (ad instanceof NativeAd) {
            releaseBitmap(((NativeAd) ad).getIconUrl());
        }
    }

    private void releaseBitmap(String url) {
        Pair<Bitmap, Integer> imageCountPair = bitmapCache.get(url);
        if (imageCountPair == null) {
            return;
        }

        // A count of 1 or less removes the entry; an entry already evicted by the LRU returns null
        // above, making the release a no-op.
        if (imageCountPair.second <= 1) {
            bitmapCache.remove(url);
        } else {
            int imageCount = imageCountPair.second;
            bitmapCache.put(url, new Pair(imageCountPair.first, imageCount - 1));
        }
    }

    /**
     * The flag is set before the settings refresh.
     */
    void markInitialized() {
        this.initialized = true;

        getSettings().refresh();
    }

    /**
     *  Use any queues stored in shared preferences, then fetch queue ids.
     *
     *  @param context
     */
    void loadQueues(Context context) {
        // Stored queues overwrite same-type entries already in the map, and queue ids are fetched
        // whether or not stored queues were found.
        Map cachedQueues = controller.getAdvertMap(context);

        if (cachedQueues != null && !cachedQueues.isEmpty()) {
            Log.i("TAPDAQ", "Adding and fetching queues from shared preferences");
            queues.putAll(cachedQueues);

            Collection<AdQueue> values = queues.values();
            // Calls load on every queue in the map, including ones that were present before this
            // call.
            for (AdQueue queue : values) {
                queue.load();
            }
        } else {
            Log.i("TAPDAQ", "No queue ids stored.");
        }
        Log.i("TAPDAQ", "Fetching queueids and updating queues if needed.");
        queueIdFetcher.fetchQueueIds(context);
    }

    /* package */ void buildPlacementQueues(List unfilteredAds, CreativeType creativeType) {
        // group ads by creative type and placement tag
        Map adTagMap = new HashMap<String, List<Ad>>();
        // Example: an ad tagged "menu" and "level" under INTERSTITIAL_PORTRAIT lands in both the
        // "INTERSTITIAL_PORTRAIT-menu" and "INTERSTITIAL_PORTRAIT-level" lists; an ad with no tags
        // goes into no placement queue.
        for (Object ad : unfilteredAds) {
            Ad advert = (Ad) ad;

            for (Object tag : advert.getPlacementTags()) {
                String key = String.format("%s-%s", creativeType.name(), tag);
                if (adTagMap.containsKey(key)) {
                    List<Ad> existingTagList = (List<Ad>) adTagMap.get(key);

                    existingTagList.add(advert);
                } else {
                    List<Ad> tagList = new ArrayList<Ad>();
                    tagList.add(advert);
                    adTagMap.put(key, tagList);
                }
            }
        }

        // create a placement queue for each key
        for (Object placementTag : adTagMap.keySet()) {
            AdTagQueue tagQueue = new AdTagQueue(creativeType, (String) placementTag);
            tagQueue.setAds((List<Ad>) adTagMap.get(placementTag));
            // Replaces any existing queue with the same key; keys from earlier calls that aren't
            // rebuilt now stay in the map.
            placementQueues.put(placementTag, tagQueue);
        }
    }

    /**
     * @param creativeId unique creative identifier
     * @return impression count for creative
     */
    int getFrequencyCount(String creativeId) {
        // The expiry check runs before the lookup, so counts from an expired period read as 0.
        if (creativeId == null) {
            return 0;
        }

        resetFrequencyCapIfExpired();

        if (!getFrequencyCounts().containsKey(creativeId)) {
            return 0;
        }

        return (int) getFrequencyCounts().get(creativeId);
    }

    private void resetFrequencyCapIfExpired() {
        Date now = new Date();
        // Resets only when now is strictly later than the stored expiration; both the in-memory
        // and the stored counters are then cleared.
        if (now.compareTo(getSettings().getFrequencyCapExpiration()) > 0) {
            Log.i("TAPDAQ", "Resetting frequency cap.");
            controller.startFrequencyCap(context);

            // clear stored counters
            getFrequencyCounts().clear();
            controller.clearImpressionCounters(context);
        }
    }

    void recordImpression(Ad advert, Context context) {
        // Tracks the ad, persists the tracker's user data, then raises the per-creative count.
        getImpressionTracker().track(advert);

        controller.setUserData(getImpressionTracker(), context);

        // update frequency count
        incrementFrequencyCount(context, advert.getCreative().getId());
    }

    private void incrementFrequencyCount(Context context, String creativeId) {
        int count;
        if (getFrequencyCounts().containsKey(creativeId)) {
            // Example: a creative seen once moves from 1 to 2; every new value is saved through
            // saveImpressionCounter below.
            count = (int) getFrequencyCounts().get(creativeId);
            count++;
            getFrequencyCounts().put(creativeId, count);
        } else {
            // not counted before, first impression afterwards
            getFrequencyCounts().put(creativeId, count = 1);
        }

        controller.saveImpressionCounter(creativeId, count, context);
    }

    /*package*/ void setSettings(SdkParams settings) {
        this.settings = settings;
    }

    /*package*/ void persistSettings() {
        // Uses the last stored context; the same holds for persistConfig.
        this.controller.setSdkParams(settings, context);
    }

    /*package*/ void persistConfig() {
        this.controller.setConfig(config, context);
    }

    /**
     * Loaded from storage only when no config is held; a config built through
     * initializeWithConfiguration is held in memory until persistConfig saves it.
     */
    TapdaqConfig getConfig() {
        if (config == null) {
            config = controller.getConfig(context);
        }
        return config;
    }

    SdkParams getSettings() {
        if (settings == null) {
            settings = controller.getSdkParams(context);
        }
        return settings;
    }

    /**
     * Default callbacks that do nothing are created and kept when none were stored.
     */
    TapdaqCallbacks getCallbacks() {
        if(callbacks == null) {
            callbacks = new TapdaqCallbacks();
        }

        return callbacks;
    }

    /*package*/ ImpressionTracker getImpressionTracker() {
        if (impressionTracker == null) {
            impressionTracker = controller.getUserData(context);
        }
        return impressionTracker;
    }

    ConcurrentHashMap getFrequencyCounts() {
        if (frequencyCounts == null) {
            frequencyCounts = controller.getImpressionCounters(context);
        }

        return frequencyCounts;
    }

    /**
     * Returns the live map itself, so changes by callers affect the queues used here.
     */
    Map getQueues() {
        return queues;
    }
}
