package com.tapdaq.sdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton holding the SDK state: context, config, properties, callbacks, one ad
 * queue per creative type, and today's impression counts per creative id.
 */
public class Tapdaq {

    private static Tapdaq tapdaq = null;
    private Context context;
    private TapdaqProperties tapdaqProperties;
    private TapdaqConfig tapdaqConfig;
    private TapdaqCallbacks callbacks;
    private ConcurrentHashMap<String, Integer> numberOfImpressionsTodayForCreativeMap;
    private Map<CreativeType, AdQueue> queues = new ConcurrentHashMap<>();
    // Helpers
    private final TapdaqAnalyticsService tapdaqAnalyticsService = new TapdaqAnalyticsServiceImpl();
    private final QueueService queueService = new QueueServiceImpl();
    private final TapdaqHelper helper = new TapdaqHelper();
    private TapdaqStatData tapdaqStatData;
    private final List<String> excludedTargetingIds = new ArrayList<>();
    // State
    private boolean hasBeenInitialized = false;


    private Tapdaq()
    {
    }

    /**
     * Created on first call. After destroy(), the next call builds a fresh instance with no state
     * and hasBeenInitialized false.
     */
    public static Tapdaq tapdaq() {
        if(tapdaq == null)
            tapdaq = new Tapdaq();

        return tapdaq;
    }

    /**
     * Only logs when the context was never stored; callers still receive null.
     */
    Context context()
    {
        if(context == null){
            Log.e("TAPDAQ", "Lost the context! Tapdaq won't work until it's back up.");
        }
        return context;
    }

    /**
     * Use to configure SDK (see TapdaqConfig for full list of options)
     *
     * @return TapdaqConfig
     */
    public TapdaqConfig initializeWithConfiguration()
    {
        // Every call replaces the held config with a fresh default one. initialize() only builds
        // defaults itself when no config is held.
        tapdaqConfig = new TapdaqConfig();
        return tapdaqConfig;
    }

    /**
     * Initializes Tapdaq SDK.
     *
     * @param applicationId APPLICATION_ID of the app
     * @param clientKey CLIENT_KEY of the app
     * @param context Context to initialize Tapdaq object
     */
    public void initialize(final String applicationId, final String clientKey, final Context context)
    {
        initialize(applicationId, clientKey, context, new TapdaqCallbacks());
    }

    /**
     * Initializes Tapdaq SDK.
     *
     * Use {@link com.tapdaq.sdk.TapdaqCallbacks TapdaqCallbacks} to obtain callbacks for various lifecycle events.
     *
     * @param applicationId APPLICATION_ID of the app
     * @param clientKey CLIENT_KEY of the app
     * @param context Context to initialize Tapdaq object
     */
    public void initialize(final String applicationId, final String clientKey, final Context context, TapdaqCallbacks callbacks)  {
        try {
            // Returns early only after setHasBeenInitialized() has run. Calls made before that
            // point go through again.
            if (hasBeenInitialized) return;

            // Context and callbacks are stored before validation, so they are kept even when
            // isReadyToInitialize rejects the arguments.
            this.context = context;
            this.callbacks = callbacks;

            if (!helper.isReadyToInitialize(applicationId, clientKey, context))
                return;

            // Falls back to defaults when initializeWithConfiguration() was not called first.
            if(tapdaqConfig == null){
                tapdaqConfig = new TapdaqConfig();
            }

            // Starts a new worker thread
            final TapdaqInitializerRunnable tapdaqInitializerRunnable = new TapdaqInitializerRunnable(
                    tapdaqAnalyticsService,
                    helper,
                    applicationId,
                    clientKey,
                    context);
            // The rest of initialization runs on a worker thread, so this method returns before it
            // completes. Exceptions thrown there are not caught below.
            helper.threadStarter(tapdaqInitializerRunnable, Thread.MIN_PRIORITY);
        } catch(Exception e){
            // Failures are only logged; the caller gets no return value or callback.
            Log.e("TAPDAQ", "Something went wrong...", e);
        }
    }

    /**
     * Call this method if you do not wish to override the default orientation setting for displaying interstitials. This method
     * will check the current orientation of the device and decide for you how to best display full screen interstitials for the current
     * device orientation.
     * @param context The current activity
     */
    public void displayInterstitial(Context context, TapdaqCallbacks callbacks)
    {
        // Landscape is used only when the device is landscape and landscape is supported.
        // Otherwise portrait is used if supported. When neither applies, nothing is shown and no
        // callback fires.
        if (helper.currentOrientationIsLandscape(context) && config().supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            displayInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks);
        } else {
            if(config().supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT))
                displayInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks);
        }
    }

    /**
     * Call this method to display an interstitial in a portrait orientation for a device in a landscape orientation.
     * @param context The current activity
     */
    public void displayOverridePortraitInterstitial(Context context, TapdaqCallbacks callbacks)
    {
        displayInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks);
    }

    /**
     * Call this method to display an interstitial in a landscape orientation for a device in a portrait orientation.
     * @param context The current activity
     */
    public void displayOverrideLandscapeInterstitial(Context context, TapdaqCallbacks callbacks)
    {
        displayInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks);
    }

    /**
     * Call this method if you do not wish to override the default orientation setting for displaying interstitials. This method
     * will check the current orientation of the device and decide for you how to best display full screen interstitials for the current
     * device orientation.
     * @param context The current activity
     */
    public void displayInterstitial(Context context)
    {
        // Uses the callbacks stored by the last initialize, display or fetch call, or default
        // ones when none are stored.
        if (helper.currentOrientationIsLandscape(context) && config().supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            displayInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks());
        } else {
            if(config().supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT))
                displayInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks());
        }
    }

    /**
     * Call this method to display an interstitial in a portrait orientation for a device in a landscape orientation.
     * @param context The current activity
     */
    public void displayOverridePortraitInterstitial(Context context)
    {
        displayInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, callbacks());
    }

    /**
     * Call this method to display an interstitial in a landscape orientation for a device in a portrait orientation.
     * @param context The current activity
     */
    public void displayOverrideLandscapeInterstitial(Context context)
    {
        displayInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, callbacks());
    }

    /**
     * Every call overwrites the stored context and callbacks with these arguments.
     */
    private void displayInterstitial(Context context, CreativeType creativeType, TapdaqCallbacks callbacks)
    {
        try {
            this.context = context;
            this.callbacks = callbacks;

            //Validate context first as other methods depend on it
            if(!ValidationLog.notNull(context, "Context is missing!"))
                return;

            if(!tapdaqStatusIsOkay(context))
                return;

            // When no queue exists for this type, the resulting exception is caught below and
            // reported as a failed display.
            final InterstitialAd interstitialToBeDisplayed = (InterstitialAd) queues.get(creativeType).fetchAdForDisplay();

            if(interstitialToBeDisplayed != null) {
                // The count is raised before the dialog is posted, so it records display attempts.
                updateImpressionCounter(interstitialToBeDisplayed, context);
                callbacks.willDisplayInterstitial();
                helper.displayDialogOnUIThread(context, interstitialToBeDisplayed);
            } else {
                // A null ad means the queue had nothing ready to show.
                callbacks.didFailToDisplayInterstitial();
            }
        } catch(Exception e){
            callbacks.didFailToDisplayInterstitial();
            Log.e("TAPDAQ", "Something went wrong when fetching/displaying interstitial...", e);
        }
    }

    TapdaqStatData getTapdaqStatData(){
        if(tapdaqStatData == null){
            tapdaqStatData = new TapdaqStatData();
        }

        return tapdaqStatData;
    }


    /**
     * Returns a native ad object.
     * @param creativeType should be a non-interstitial creativeType supported by the config.
     * @return a native ad of the specified creative type. If there is no ad available at the moment, returns null.
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, CreativeType creativeType){
        // Replaces any stored callbacks with a default instance.
        return fetchNativeAd(context, creativeType, new TapdaqCallbacks());
    }

    /**
     * Returns a native ad object.
     * @param creativeType should be a non-interstitial creativeType supported by the config.
     * @return a native ad of the specified creative type. If there is no ad available at the moment, returns null.
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, CreativeType creativeType, TapdaqCallbacks callbacks){
        try {
            this.context = context;
            this.callbacks = callbacks;

            // May start an asynchronous reinitialization before the arguments are checked.
            if(!tapdaqStatusIsOkay(context))
                return null;

            if(creativeType == null){
                Log.e("TAPDAQ", "CreativeType is missing when attempting to fetch native ad!");
                return null;
            }

            // Interstitial types are shown through displayInterstitial as a dialog, not returned
            // here.
            if(creativeType.isForAdType(AdType.INTERSTITIAL)){
                Log.e("TAPDAQ", "Can't fetch interstitial ad with this method!");
                return null;
            }

            if(!config().supportsCreativeType(creativeType)){
                Log.e("TAPDAQ", "Can't fetch unsupported creativeType! creativeType=" + creativeType);
                return null;
            }

            final AdQueue adQueue = queues.get(creativeType);

            // There is no queue until its id has been restored from shared preferences or fetched.
            if(adQueue == null) {
                Log.i("TAPDAQ", "No ads for creative type (yet)!");
                return null;
            }

            final NativeAd nativeAd = (NativeAd) adQueue.fetchAdForDisplay();


            if (nativeAd != null) {
                nativeAd.setCreativeType(creativeType);
            }


            return nativeAd;
        } catch(Exception e){
            Log.e("TAPDAQ", "Something went wrong when fetching native ad...", e);
            return null;
        }
    }

    /**
     * Returns true as soon as a reinitialization has been started. That work runs on a worker
     * thread, so the caller continues with whatever queues already exist.
     */
    private boolean tapdaqStatusIsOkay(Context context) {
        if(!hasBeenInitialized) {
            Log.w("TAPDAQ", "Tapdaq has not been initialized... attempting to reinitialize.");
            if(!helper.hasPreviouslyBeenInitialized(context)){
                Log.w("TAPDAQ", "Tapdaq has not been initialized at all. Tapdaq will never be able to display ads in this state.");
                return false;
            }
            Log.w("TAPDAQ", "Tapdaq has previously been initialized. Reinitializing now.");
            reinitialize(context);
        }
        return true;
    }

    /**
     * The application id and client key come from properties(), which loads them from shared
     * preferences when they are not in memory. The held or stored config is read before
     * initializeWithConfiguration replaces it with defaults.
     */
    private void reinitialize(Context context) {
        TapdaqConfig storedConfig = config();
        initializeWithConfiguration()
                .withMaxNumberOfCachedAdverts(storedConfig.getMaxNumberOfCachedAdverts())
                .withCreativeTypesSupport(storedConfig.getSupportedCreativeTypes())
                .withIDFABlocking(storedConfig.isBlockingIDFAs())
                .withTestAdvertsEnabled(storedConfig.testAdvertsEnabled())
                .withFrequencyCapping(storedConfig.getFrequencyCap(), storedConfig.getFrequencyCapDurationInDays())
                .initialize(properties().getApplicationId(), properties().getClientKey(), context);
    }

    /**
     * Replaces the whole list. initiateQueues, by contrast, appends to it.
     */
    void updateExcludedTargetingIds(List<String> excludedTargetingIds){
        this.excludedTargetingIds.clear();
        this.excludedTargetingIds.addAll(excludedTargetingIds);
    }

    void sendStats(AnalyticsData analyticsData, Context context){
        final TapdaqStatisticSenderRunnable tapdaqStatisticSenderRunnable = new TapdaqStatisticSenderRunnable(
                analyticsData,
                context);
        helper.threadStarter(tapdaqStatisticSenderRunnable, Thread.MIN_PRIORITY);
    }

    void setHasBeenInitialized(){
        this.hasBeenInitialized = true;
        properties().setHasBeenBootedUp();
    }

    /**
     * Restores blocked ids and queues from shared preferences first, so ads can be served before
     * the server updates requested below arrive.
     */
    void initiateQueues(Context context){
        this.excludedTargetingIds.addAll(helper.loadBlockedTargetingIdsFromSharedPreferences(context));

        final Map<CreativeType, AdQueue> loadedQueues = helper.loadQueueIdsFromSharedPreferences(context);
        if(loadedQueues == null || loadedQueues.isEmpty()) {
            Log.i("TAPDAQ", "No queue ids stored.");
        } else {
            Log.i("TAPDAQ", "Adding and fetching queues from shared preferences");
            this.queues.putAll(loadedQueues);
            // Updates every queue in the map, not only the ones just loaded.
            for(AdQueue adQueue : this.queues.values()){
                adQueue.update();
            }
        }

        Log.i("TAPDAQ", "Fetching blocked targeting ids and updating if needed.");
        queueService.updateBlockedTargetingIds(context);

        Log.i("TAPDAQ", "Fetching queueids and updating queues if needed.");
        queueService.updateQueueIdsAndCorrespondingQueues(context);
    }

    /**
     * The reset check runs first so counts from an expired window are never returned. An unseen
     * creative counts as 0.
     */
    int getNumberOfImpressionsToday(Creative creative){
        checkAndReset();
        if(!numberOfImpressionsTodayForCreativeMap().containsKey(creative.getCreativeId())) {
            return 0;
        } else  {
            return numberOfImpressionsTodayForCreativeMap().get(creative.getCreativeId());
        }
    }

    private void checkAndReset(){
        // Resets only once the current time is strictly after the expiration. The map and its
        // shared preferences copy are cleared together so they stay consistent.
        if(new Date().compareTo(properties().getFrequencyCapExpiration()) > 0){
            Log.i("TAPDAQ", "Resetting frequency cap.");
            helper.updateFrequencyCapExpiration(context);
            numberOfImpressionsTodayForCreativeMap().clear();
            helper.clearImpressionCounterSharedPreferences(context);
        }
    }

    /**
     * Matches on targeting id only.
     */
    boolean isBlocked(Ad ad){
        return excludedTargetingIds.contains(ad.getTargetingId());
    }

    /**
     * Only interstitials are counted here. Both the map and shared preferences get the new value;
     * for example, a stored 2 becomes 3 in both.
     */
    private void updateImpressionCounter(InterstitialAd ad, Context context){

        final String creativeId = ad.getCreative().getCreativeId();

        if(!this.numberOfImpressionsTodayForCreativeMap().containsKey(creativeId)){

            numberOfImpressionsTodayForCreativeMap().put(creativeId, 1);
            helper.updateImpressionCounterSharedPreferences(creativeId, 1, context);

        } else {

            final int numberOfImpressions = numberOfImpressionsTodayForCreativeMap().get(creativeId) + 1;
            numberOfImpressionsTodayForCreativeMap().put(creativeId, numberOfImpressions);
            helper.updateImpressionCounterSharedPreferences(creativeId, numberOfImpressions, context);
        }
    }

    void updateProperties(TapdaqProperties tapdaqProperties){
        this.tapdaqProperties = tapdaqProperties;
    }

    /**
     * Both writes use the stored context, which is null until a context has been passed in.
     */
    void writePropertiesToSharedPreferences(){
        helper.writePropertiesToSharedPreferences(this.tapdaqProperties, this.context);
    }

    void writeConfigToSharedPreferences(){
        helper.writeConfigToSharedPreferences(this.tapdaqConfig, this.context);
    }

    /**
     * When no config is held, such as after a new process starts, it is loaded from shared
     * preferences.
     */
    TapdaqConfig config() {
        if (tapdaqConfig == null) {
            tapdaqConfig = helper.loadConfigFromSharedPreferences(this.context);
        }
        return tapdaqConfig;
    }

    TapdaqProperties properties(){
        if(this.tapdaqProperties == null) {
            this.tapdaqProperties = helper.getPropertiesLoadedFromSharedPreferences(this.context);
        }
        return this.tapdaqProperties;
    }

    /**
     * Never returns null; a default instance is created on demand.
     */
    TapdaqCallbacks callbacks(){
        if(this.callbacks == null) {
            callbacks = new TapdaqCallbacks();
        }
        return callbacks;
    }

    ConcurrentHashMap<String, Integer> numberOfImpressionsTodayForCreativeMap(){
        if(numberOfImpressionsTodayForCreativeMap == null){
            numberOfImpressionsTodayForCreativeMap = helper.loadImpressionCounterMapFromSharedPreferences(context);
        }
        return numberOfImpressionsTodayForCreativeMap;
    }

    static void destroy() {
        tapdaq = null;
    }

    /**
     * Returns the live map, so changes made by callers affect this instance.
     */
    Map<CreativeType, AdQueue> getQueues() {
        return queues;
    }
}
