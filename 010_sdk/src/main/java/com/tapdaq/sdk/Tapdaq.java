/*
 * Process-wide singleton, reached through tapdaq(), that holds the SDK state: config, init params,
 * callbacks, the last context passed in, ad queues keyed by creative type and by placement tag,
 * frequency-cap counts and a reference-counted bitmap cache. initialize stores credentials and
 * schedules an SdkInitializer, which later fills the init params and marks the instance
 * initialized. Until then, display and fetch calls go through ensureInitialized, which restarts
 * initialization from the stored config and credentials. Showing an interstitial takes the next
 * advert from the matching queue, records the display in the ad store and frequency counts, and
 * hands the advert to storage. Config, init params, ad store and frequency caps are loaded from
 * storage on first access, using the stored context.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tapdaq {

    private TapdaqConfig config;
    private InitParams initParams;
    private TapdaqCallbacks callbacks;
    private static Tapdaq instance = null;
    private Context context;
    private boolean initialized = false;
    private AdStore adStore;
    private AdManager adManager;
    /**
     * Maps a creative id to how many times it has been shown, with Integer values; it is cleared
     * when the reset date passes.
     */
    private ConcurrentHashMap frequencyCaps;
    /**
     * True from the start of initialize until SdkInitializer calls resetInitializing, or until
     * initialize fails. While true, reinitialize does nothing.
     */
    private boolean initializing = false;
    /**
     * Set when an analytics task is scheduled and cleared through resetFetching. While set, new
     * events are queued on the ad manager instead.
     */
    private boolean fetching = false;
    private final AnalyticsTracker analytics = new DefaultAnalyticsTracker();
    private final QueueIdFetcher queueIdFetcher = new DefaultQueueIdFetcher();
    private final StorageHelper storage = new StorageHelper();
    /**
     * Keyed by CreativeType itself, while queuesByTag uses "<TYPE>-<tag>" strings such as
     * "INTERSTITIAL_PORTRAIT-menu".
     */
    private Map queuesByType = new ConcurrentHashMap<>();
    private Map queuesByTag = new ConcurrentHashMap<>();
    /**
     * The plain LruCache counts each entry as size 1, so this limit is an entry count. A 256 MB
     * heap gives 268435456 / 1024 / 8 = 32768 entries.
     */
    private LruCache bitmapCache = new LruCache((int) Runtime.getRuntime().maxMemory() / 1024 / 8);

    private Tapdaq() {

    }

    public static Tapdaq tapdaq() {
        if (instance == null) {
            instance = new Tapdaq();
        }
        return instance;
    }

    Context getContext() {
        // The error is only logged; callers still receive null.
        if (context == null) {
            Log.e("TAPDAQ", "Lost the context! Tapdaq won't work until it's back up.");
        }
        return context;
    }

    /**
     * Replaces any existing config with a fresh default one and returns it, so the with... calls
     * chain on it before initialize. reinitialize depends on this.
     */
    public TapdaqConfig initializeWithConfiguration() {
        config = new TapdaqConfig();
        return config;
    }

    public void initialize(String appId, String clientKey, Context context) {
        initialize(appId, clientKey, context, new TapdaqCallbacks());
    }

    public void initialize(String appId, String clientKey, Context context, TapdaqCallbacks callbacks) {
        try {

            // Once initialized, further calls return without touching the context or callbacks.
            if (this.initialized) {
                return;
            }

            this.initializing = true;
            this.context = context;
            this.callbacks = callbacks;

            // Initialization goes no further unless the credentials are stored, since
            // reinitialization later relies on them.
            if (!storage.storeCredentials(appId, clientKey, context)) {
                this.initializing = false;
                return;
            }

            // A config built earlier through initializeWithConfiguration is kept; a default is
            // made only when none exists.
            if (config == null) {
                config = new TapdaqConfig();
            }

            SdkInitializer sdkInitializer = new SdkInitializer(appId, clientKey, context);
            storage.execute(sdkInitializer, 1);
        } catch (Throwable e) {
            // Clearing the flag lets a later ensureInitialized try again.
            this.initializing = false;
            Log.e("TAPDAQ", "Something went wrong...", e);
        }
    }

    void resetInitializing() {
        this.initializing = false;
    }

    void resetFetching() {
        this.fetching = false;
    }


    public void displayInterstitial(Context context, TapdaqCallbacks callbacks) {
        Log.i("TAPDAQ", "You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        displayInterstitialForPlacementTag(context, callbacks, null);
    }

    public void displayInterstitialForPlacementTag(Context context, TapdaqCallbacks callbacks, String placementTag) {

        // Landscape is chosen only when the device is in landscape and that type is enabled;
        // otherwise portrait is chosen if enabled. With neither enabled, nothing is shown and no
        // callback fires.
        if (storage.isLandscape(context) && getConfig().isCreativeTypeEnabled(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            showAd(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, placementTag);
        } else if (getConfig().isCreativeTypeEnabled(CreativeType.INTERSTITIAL_PORTRAIT)) {
            showAd(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, placementTag);
        }
    }

    public void displayOverridePortraitInterstitial(Context context, TapdaqCallbacks callbacks) {
        showAd(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks, null);
    }

    public void displayOverrideLandscapeInterstitial(Context context, TapdaqCallbacks callbacks) {
        showAd(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks, null);
    }

    public void displayInterstitial(Context context) {
        Log.i("TAPDAQ", "You haven't set a placement tag for this advert, consider using displayInterstitialForPlacementTag");
        // An empty tag is treated like null in showAd and selects the untagged queue for the type.
        displayInterstitial(context, "");
    }

    /**
     * Uses the callbacks last stored on this instance, or default ones when none are stored yet.
     */
    public void displayInterstitial(Context context, String tag) {

        if (storage.isLandscape(context) && getConfig().isCreativeTypeEnabled(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            showAd(context, CreativeType.INTERSTITIAL_LANDSCAPE, getCallbacks(), tag);
        } else if (getConfig().isCreativeTypeEnabled(CreativeType.INTERSTITIAL_PORTRAIT)) {
            showAd(context, CreativeType.INTERSTITIAL_PORTRAIT, getCallbacks(), tag);
        }
    }

    public void displayOverridePortraitInterstitial(Context context) {
        showAd(context, CreativeType.INTERSTITIAL_PORTRAIT, getCallbacks(), null);
    }

    public void displayOverrideLandscapeInterstitial(Context context) {
        showAd(context, CreativeType.INTERSTITIAL_LANDSCAPE, getCallbacks(), null);
    }

    private void showAd(Context context, final CreativeType creativeType, TapdaqCallbacks callbacks, String tag) {
        try {

            // The context and callbacks are saved first, so even a failed call replaces what
            // getContext and getCallbacks return later.
            this.context = context;
            this.callbacks = callbacks;

            if (!Checks.notNull(context, "Context is missing!")) {
                callbacks.didFailToDisplayInterstitial();
                return;
            }

            // ensureInitialized also returns true when it has only just started a
            // reinitialization, so the queues may still be empty and the lookup below can fail.
            if (!ensureInitialized(context)) {
                callbacks.didFailToDisplayInterstitial();
                return;
            }

            // Tagged adverts live in per-tag queues keyed by "<type>-<tag>"
            String key = String.format("%s-%s", creativeType.name(), tag);
            // A null or empty tag falls back to the queue keyed by the creative type; otherwise
            // the "<TYPE>-<tag>" key built above is used.
            AdQueue queue = (tag != null && !tag.isEmpty()) ? (AdQueue) queuesByTag.get(key) : (AdQueue) queuesByType.get(creativeType);


            if (queue == null) {
                Log.i("TAPDAQ", "No interstitials available (yet?) !");
                callbacks.didFailToDisplayInterstitial();
                return;
            }

            // nextAdvert returns null when the queue has nothing left to show, which is reported
            // as a failure.
            Interstitial interstitial = (Interstitial) queue.nextAdvert();
            if (interstitial != null) {
                // The ad store and frequency count are updated before willDisplayInterstitial and
                // the display itself.
                onAdShown(interstitial, context);
                callbacks.willDisplayInterstitial();
                storage.showInterstitial(context, interstitial);
            } else {
                callbacks.didFailToDisplayInterstitial();
            }
        } catch (Throwable e) {
            callbacks.didFailToDisplayInterstitial();
            Log.e("TAPDAQ", "Something went wrong when fetching/displaying interstitial...", e);
        }
    }

    AdManager getAdManager() {
        if (adManager == null) {
            adManager = new AdManager();
        }
        return adManager;
    }

    @Nullable
    @Deprecated
    public NativeAd fetchNativeAd(Context context, CreativeType creativeType) {
        return fetchNativeAd(context, creativeType, new TapdaqCallbacks(), null);
    }

    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize nativeSize) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, nativeSize));
    }

    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize nativeSize, TapdaqCallbacks callbacks) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, nativeSize), callbacks, null);
    }

    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize nativeSize, TapdaqCallbacks callbacks, String tag) {
        return fetchNativeAd(context, CreativeType.get(aspectRatio, nativeSize), callbacks, tag);
    }

    @Nullable
    @Deprecated
    public NativeAd fetchNativeAd(Context context, CreativeType creativeType, TapdaqCallbacks callbacks, String tag) {
        // Failures here return null without calling any callback; the callbacks are only stored.
        try {

            this.context = context;
            this.callbacks = callbacks;

            if (!ensureInitialized(context)) {
                return null;
            }

            if (creativeType == null) {
                Log.e("TAPDAQ", "CreativeType is missing when attempting to fetch native ad!");
                return null;
            }

            // Interstitial types are rejected because they are shown through showAd, not returned
            // as native ads.
            if (creativeType.isOfFormat(AdFormat.INTERSTITIAL)) {
                Log.e("TAPDAQ", "Can't fetch interstitial ad with this method!");
                return null;
            }

            if (!getConfig().isCreativeTypeEnabled(creativeType)) {
                Log.e("TAPDAQ", "Can't fetch unsupported creativeType! creativeType=" + creativeType);
                return null;
            }

            String key = String.format("%s-%s", creativeType.name(), tag);
            AdQueue queue = (tag != null && !tag.isEmpty()) ? (AdQueue) queuesByTag.get(key) : (AdQueue) queuesByType.get(creativeType);


            if (queue == null) {
                Log.i("TAPDAQ", "No ads for creative type (yet?) !");
                return null;
            }

            NativeAd nativeAd = (NativeAd) queue.nextAdvert();
            if (nativeAd != null) {
                // The advert is stamped with the requested type, which is the type built from the
                // aspect ratio and size in the newer overloads.
                nativeAd.setCreativeType(creativeType);
            }

            return nativeAd;
        } catch (Throwable e) {
            Log.e("TAPDAQ", "Something went wrong when fetching native ad...", e);
        }
        return null;
    }

    /**
     * Returns false only when no credentials were ever stored. Otherwise it returns true, possibly
     * before the reinitialization it starts has finished.
     */
    private boolean ensureInitialized(Context context) {
        if (!initialized) {
            Log.w("TAPDAQ", "Tapdaq has not been initialized... attempting to reinitialize.");

            if (!storage.hasStoredCredentials(context)) {
                Log.w("TAPDAQ", "Tapdaq has not been initialized at all. Tapdaq will never be able to display ads in this state.");
                return false;
            } else {
                Log.w("TAPDAQ", "Tapdaq has previously been initialized. Reinitializing now.");
                reinitialize(context);
            }
        }
        return true;
    }

    private void reinitialize(Context context) {
        // Skipped while an initialization is already running, so repeated calls do not schedule
        // several SdkInitializers.
        if (!initializing) {
            // Read before initializeWithConfiguration replaces the config with a default one.
            TapdaqConfig storedConfig = getConfig();
            // The rebuilt config copies each stored setting. The credentials come from the stored
            // init params, so those must be loadable from storage here.
            initializeWithConfiguration()
                    .withMaxNumberOfCachedAdverts(storedConfig.getMaxNumberOfCachedAdverts())
                    .withEnabledCreativeTypes(storedConfig.getEnabledCreativeTypes())
                    .withIDFABlocking(storedConfig.isIDFABlocking())
                    .withTestAdvertsEnabled(storedConfig.isTestAdvertsEnabled())
                    .withFrequencyCapping(storedConfig.getFrequencyCap(), storedConfig.getFrequencyCapDurationInDays())
                    .initialize(getInitParams().getAppId(), getInitParams().getClientKey(), context);
        }
    }

    void sendAnalyticsEvent(AdCreative event, Context context) {
        // While a send task is running, further events go to the ad manager
        if (fetching) {
            getAdManager().queueEvent(event, context);
            return;
        }
        // fetching is set before the task is scheduled, so events arriving in the meantime go to
        // the ad manager.
        AnalyticsEventTask task = new AnalyticsEventTask(event, context);
        fetching = true;
        storage.execute(task, 1);
    }

    void buildTagQueues(List advertList, CreativeType creativeType) {
        // Groups adverts by "<TYPE>-<tag>". An advert tagged "a" and "b" for type NATIVE_X goes
        // into both the "NATIVE_X-a" and "NATIVE_X-b" lists.
        Map tagAdvertMap = new HashMap();

        for (Iterator advertIterator = advertList.iterator(); advertIterator.hasNext(); ) {
            Advert advert = (Advert) advertIterator.next();

            for (Iterator tagIterator = advert.getPlacementTags().iterator(); tagIterator.hasNext(); ) {
                String tag = (String) tagIterator.next();

                String key = String.format("%s-%s", creativeType.name(), tag);

                if (tagAdvertMap.containsKey(key)) {
                    List list = (List) tagAdvertMap.get(key);
                    list.add(advert);

                } else {
                    List newList = new ArrayList();
                    newList.add(advert);
                    tagAdvertMap.put(key, newList);
                }
            }
        }


        for (Iterator it = tagAdvertMap.keySet().iterator(); it.hasNext(); ) {
            // This variable holds the full "<TYPE>-<tag>" key, which is what AdTagQueue receives
            // and what showAd looks up.
            String tag = (String) it.next();


            AdTagQueue adTagQueue = new AdTagQueue(creativeType, tag);
            adTagQueue.addAdverts((List) tagAdvertMap.get(tag));
            // A queue with the same key is replaced. Keys that have no adverts in this list keep
            // their old queue.
            queuesByTag.put(tag, adTagQueue);
        }


    }

    int getFrequencyCount(String creativeId) {
        // A null id counts as never shown.
        if (creativeId == null) {
            return 0;
        }

        // The expiry check runs before each read, so counts from a passed period are never
        // returned.
        resetFrequencyCapIfExpired();

        if (!getFrequencyCaps().containsKey(creativeId)) {
            return 0;
        }

        return (int) getFrequencyCaps().get(creativeId);
    }

    private void resetFrequencyCapIfExpired() {
        Date newDate = new Date();
        // compareTo is positive once the current time is after the stored reset date. Both the
        // stored and the in-memory counts are then cleared, and storage gets a new reset date.
        if (newDate.compareTo(getInitParams().getFrequencyCapResetDate()) > 0) {
            Log.i("TAPDAQ", "Resetting frequency cap.");
            storage.clearFrequencyCaps(context);
            getFrequencyCaps().clear();
            storage.resetFrequencyCapDate(context);
        }
    }

    void onAdShown(Advert advert, Context context) {
        getAdStore().onAdvertDisplayed(advert);
        storage.saveAdStore(getAdStore(), context);
        // Runs before the advert is displayed, so the count already includes this showing.
        incrementFrequency(context, advert.getCreative().getId());
    }


    private void incrementFrequency(Context context, String creativeId) {
        int newValue;

        // The first display stores 1; later displays add 1. Each new value is also saved to
        // storage.
        if (!getFrequencyCaps().containsKey(creativeId)) {
            getFrequencyCaps().put(creativeId, 1);
            newValue = 1;
        } else {
            newValue = (int) getFrequencyCaps().get(creativeId) + 1;
            getFrequencyCaps().put(creativeId, newValue);
        }
        storage.saveFrequencyCount(creativeId, newValue, context);
    }

    void setInitParams(InitParams initParams) {
        this.initParams = initParams;
    }

    void persistInitParams() {
        // This uses the context stored on the instance, so it must run after initialize has set
        // it.
        storage.saveInitParams(initParams, context);
    }

    void persistConfig() {
        storage.saveConfig(config, context);
    }

    TapdaqConfig getConfig() {
        if (config == null) {
            // The load uses the stored context, so the first call must come after a context has
            // been set.
            config = storage.loadConfig(context);
        }
        return config;
    }


    InitParams getInitParams() {
        if (initParams == null) {
            initParams = storage.loadInitParams(context);
        }
        return initParams;
    }

    TapdaqCallbacks getCallbacks() {
        if (callbacks == null) {
            callbacks = new TapdaqCallbacks();
        }
        return callbacks;
    }

    AdStore getAdStore() {
        if (adStore == null) {
            adStore = storage.loadAdStore(context);
        }
        return adStore;
    }

    ConcurrentHashMap getFrequencyCaps() {
        if (frequencyCaps == null) {
            frequencyCaps = storage.loadFrequencyCaps(context);
        }
        return frequencyCaps;
    }

    Map getQueuesByType() {
        return this.queuesByType;
    }

    void markInitialized() {
        this.initialized = true;
        // Runs after the bootup event, so that event still reports this launch as the first
        // bootup.
        getInitParams().clearFirstBootup();
    }

    void restoreQueues(Context context) {
        Map queuesFromStorage = storage.loadQueues(context);
        if (queuesFromStorage != null && !queuesFromStorage.isEmpty()) {
            Log.i("TAPDAQ", "Adding and fetching queues from shared preferences");
            // Stored queues are merged into the type map, and each one fetches its adverts again.
            // Queue ids are then fetched whether or not anything was stored.
            this.queuesByType.putAll(queuesFromStorage);
            for (AdQueue adQueue : (Collection<AdQueue>) this.queuesByType.values()) {
                adQueue.fetchAdverts();
            }

        } else {
            Log.i("TAPDAQ", "No queue ids stored.");
        }
        Log.i("TAPDAQ", "Fetching queueids and updating queues if needed.");
        this.queueIdFetcher.fetchQueueIds(context);
    }

    // Bitmaps are reference-counted per key; the count sits in Pair.second
    void cacheBitmap(String key, Bitmap bitmap) {
        Pair pair = (Pair)bitmapCache.get(key);
        if(pair == null) {
            bitmapCache.put(key, new Pair(bitmap, 1));
        } else {
            // Caching a key again replaces the bitmap and adds one reference. Two caches give a
            // count of 2, one release brings it to 1, and a second release removes the entry.
            bitmapCache.put(key, new Pair(bitmap, ((Integer)pair.second) + 1));
        }
    }

    @Nullable
    Bitmap getCachedBitmap(String key) {
        // Reading a bitmap leaves its reference count unchanged.
        Pair value = (Pair)bitmapCache.get(key);
        if(value != null) {
            return (Bitmap)value.first;
        }
        return null;
    }

    void releaseAdAssets(Advert advert) {
        // The creative image is always released, and native ads also release their icon, matching
        // what was cached for each.
        releaseBitmap(advert.getCreative().getImageUrl());
        if(advert instanceof NativeAd) {
            releaseBitmap(((NativeAd)advert).getIconUrl());
        }
    }

    private void releaseBitmap(String key) {
        Pair pair = (Pair)bitmapCache.get(key);
        if(pair != null) {
            // A count of 1 or less means this was the last reference, so the entry is removed
            // rather than decremented.
            if((Integer)pair.second <= 1) {
                bitmapCache.remove(key);
            } else {
                bitmapCache.put(key, new Pair(pair.first, (Integer)pair.second -1));
            }
        }
    }
}
