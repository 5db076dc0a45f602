/*
 * Saves and restores SDK state in the private "tapdaq" SharedPreferences file. That state covers
 * properties, config, queue ids, blocked targeting ids, per-creative impression counts, the
 * frequency-cap expiry and a first-bootup marker. List values are stored as ';'-joined strings,
 * and queue entries are "type:id" pairs. The config and properties loaders return null until one
 * of the write methods has set "hasBeenInitialized". Alongside this are small helpers for starting
 * threads, showing the interstitial dialog on the main thread, validating inputs, reading the
 * advertising id and computing a greatest common factor.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class TapdaqHelper {

    /**
     * The thread is built through getThread and its priority is set before start; setPriority
     * throws IllegalArgumentException if threadPriority is outside
     * Thread.MIN_PRIORITY..Thread.MAX_PRIORITY.
     */
    void threadStarter(Runnable runnable, int threadPriority) {
        Thread thread = getThread(runnable);
        thread.setPriority(threadPriority);
        thread.start();
    }

    /**
     * The && chain stops at the first ValidationLog check that fails, so later checks are not
     * evaluated once one returns false.
     */
    boolean isReadyToDisplayInterstitial(String applicationId, String clientKey, boolean appHasBeenIntialized) {
        return ValidationLog.notNull(applicationId, "Tapdaq has not been intialized with credentials!") && ValidationLog.notNull(clientKey, "Tapdaq has not been intialized with credentials!") && ValidationLog.isTrue(appHasBeenIntialized, "Tapdaq has not been initialized!");
    }

    /**
     * Only the presence of the three keys is tested, not their values or the "hasBeenInitialized"
     * flag; writePropertiesToSharedPreferences writes all three, but a null value passed to
     * putString removes the key instead of storing it.
     */
    boolean hasPreviouslyBeenInitialized(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        if (sharedPreferences.contains("applicationId") && sharedPreferences.contains("clientKey") && sharedPreferences.contains("idfa")) {
            Log.i("TAPDAQ", "Tapdaq has previously been initialized on this device.");
            return true;
        }
        Log.e("TAPDAQ", "Tapdaq has not previously been initialized on this device.");
        return false;
    }

    /**
     * Evaluation short-circuits in order: applicationId, then clientKey, then context.
     */
    boolean isReadyToInitialize(String applicationId, String clientKey, Context context) {
        return ValidationLog.notNull(applicationId, "ApplicationId is missing!") && ValidationLog.notNull(clientKey, "ClientKey is missing!") && ValidationLog.notNull(context, "Context is missing!");
    }

    /**
     * On the main looper thread the dialog is built and shown synchronously; from any other thread
     * it is posted to the main looper, and this method returns before the dialog appears.
     */
    void displayDialogOnUIThread(Context context, InterstitialAd interstitialToBeDisplayed) {
        Runnable displayDialogRunnable = getDialogDisplayerRunnable(context, interstitialToBeDisplayed);
        if (currentThreadIsUIThread()) {
            displayDialogRunnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(displayDialogRunnable);
        }
    }

    /**
     * Portrait, square and undefined orientations all yield false.
     */
    boolean currentOrientationIsLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The stored value is ';'-separated entries of the form "<type>:<queueId>". A missing or empty
     * value returns null rather than an empty map, so callers must null-check.
     */
    public Map<CreativeType, AdQueue> loadQueueIdsFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String queueIds = sharedPreferences.getString("queueIds", null);
        if (queueIds != null && !queueIds.isEmpty()) {
            String[] queueIdArray = queueIds.split(";");
            return transformQueueIdsToMapOfAdQueues(queueIdArray);
        } else {
            return null;
        }
    }

    /**
     * Order inside run: build the dialog, send stats from its impression data, show it, then fire
     * didDisplayInterstitial; the callback therefore follows show() on the same UI-thread pass.
     */
    private Runnable getDialogDisplayerRunnable(final Context context, final InterstitialAd interstitialToBeDisplayed) {
        return new Runnable() {
            @Override
            public void run() {
                InterstitialDialog dialog = getIniterstitialDialog(context, interstitialToBeDisplayed);
                Tapdaq.tapdaq().sendStats(dialog.getImpressionData(), context);
                dialog.show();
                Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
            }
        };
    }

    /**
     * True only when the calling thread's Looper is the main Looper; a thread with no Looper gets
     * null and so false.
     */
    private boolean currentThreadIsUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    Thread getThread(Runnable runnable) {
        return new Thread(runnable);
    }

    InterstitialDialog getIniterstitialDialog(Context context, InterstitialAd interstitialToBeDisplayed) {
        return new InterstitialDialog(context, interstitialToBeDisplayed);
    }

    /**
     * Any exception from AdvertisingIdClient is logged and turned into null, including the
     * IllegalStateException it throws when called on the main thread; TapdaqInitializerRunnable
     * stops initialization on a null result.
     */
    @Nullable
    public String getAdvertisementId(Context context) {
        String adId;
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            adId = null;
            Log.e("TAPDAQ", "Something went wrong while getting advertisement id!", e);
        }
        return adId;
    }

    /**
     * Each entry is split on ':', and index 1 is taken as the queue id, so every entry needs a
     * ':'. A repeated creative type reuses one AdQueue: "X:q1;X:q2" creates a single AdQueue and
     * calls setQueueId("q1") and then setQueueId("q2") on it.
     */
    private Map<CreativeType, AdQueue> transformQueueIdsToMapOfAdQueues(String[] sharedPrefQueueIds) {
        Map<CreativeType, AdQueue> queueIdMap = new HashMap<CreativeType, AdQueue>();
        for (String sharedPrefQueueId : sharedPrefQueueIds) {
            String[] creativeTypeQueueId = sharedPrefQueueId.split(":");
            CreativeType creativeType = CreativeType.toEnum(creativeTypeQueueId[0]);
            String queueId = creativeTypeQueueId[1];
            if (!queueIdMap.containsKey(creativeType)) {
                queueIdMap.put(creativeType, new AdQueue(creativeType));
            }
            Log.i("TAPDAQ", "Stored queue id for " + creativeType + " : " + queueId);
            queueIdMap.get(creativeType).setQueueId(queueId);
        }
        return queueIdMap;
    }

    /**
     * Missing keys fall back to 0 or false, and the five values feed TapdaqConfig's builder chain
     * in the order read.
     */
    TapdaqConfig loadConfigFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean("hasBeenInitialized", false);
        if (!hasPreviouslyBeenInitializedCorrectly) {
            return null;
        }
        String supportedCreativeTypes = sharedPreferences.getString("supportedCreativeTypes", null);
        Integer maxNumberOfCachedAdverts = sharedPreferences.getInt("maxNumberCache", 0);
        Boolean isBlockingIDFAs = sharedPreferences.getBoolean("isBlockingIDFA", false);
        Integer frequencyCap = sharedPreferences.getInt("frequencyCap", 0);
        Integer frequencyCapDurationInDays = sharedPreferences.getInt("frequencyCapDurationInDays", 0);
        Boolean testAdvertsEnabled = sharedPreferences.getBoolean("testModeEnabled", false);

        return new TapdaqConfig()
                .withCreativeTypesSupport(transformCreativeTypes(supportedCreativeTypes))
                .withMaxNumberOfCachedAdverts(maxNumberOfCachedAdverts)
                .withIDFABlocking(isBlockingIDFAs)
                .withFrequencyCapping(frequencyCap, frequencyCapDurationInDays)
                .withTestAdvertsEnabled(testAdvertsEnabled);
    }

    /**
     * The isFirstBootup argument is always passed as false here, unlike the live value built in
     * TapdaqInitializerRunnable. A missing expiration becomes new Date(0), the epoch, and isSlim
     * defaults to true.
     */
    TapdaqProperties getPropertiesLoadedFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean("hasBeenInitialized", false);
        if (!hasPreviouslyBeenInitializedCorrectly) {
            return null;
        }
        String applicationId = sharedPreferences.getString("applicationId", null);
        String clientKey = sharedPreferences.getString("clientKey", null);
        String idfa = sharedPreferences.getString("idfa", null);
        String resolution = sharedPreferences.getString("resolution", null);
        String country = sharedPreferences.getString("country", null);
        String locale = sharedPreferences.getString("locale", null);
        String androidVersion = sharedPreferences.getString("androidVersion", null);
        Integer aspectRatioHeight = sharedPreferences.getInt("aspectRatioHeight", 0);
        Integer aspectRatioWidth = sharedPreferences.getInt("aspectRatioWidth", 0);
        Long frequencyCapExpiration = sharedPreferences.getLong("frequencyCapExpiration", 0);
        Boolean isSlim = sharedPreferences.getBoolean("isSlim", true);

        return new TapdaqProperties(applicationId,clientKey,idfa,resolution,country,locale,androidVersion,new Date(frequencyCapExpiration), aspectRatioHeight, aspectRatioWidth, false, isSlim);
    }

    /**
     * A missing or empty value gives a new mutable ArrayList. Otherwise Arrays.asList returns a
     * fixed-size list backed by the split array, on which add and remove throw
     * UnsupportedOperationException.
     */
    public List<String> loadBlockedTargetingIdsFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String blockedTargetingIds = sharedPreferences.getString("blockedTargetingIds", null);
        if (blockedTargetingIds != null && !blockedTargetingIds.isEmpty()) {
            String[] blockedTargetingIdArray = blockedTargetingIds.split(";");
            return  Arrays.asList(blockedTargetingIdArray);
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Every stored key is scanned; keys containing "ImpressionCounter" are expected to be
     * "ImpressionCounter;<creativeId>", as written by updateImpressionCounterSharedPreferences.
     * For example "ImpressionCounter;abc" with 3 yields the entry abc→3. The cast assumes each
     * such value was stored as an int.
     */
    public ConcurrentHashMap<String, Integer> loadImpressionCounterMapFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        ConcurrentHashMap<String, Integer> impressionCounter = new ConcurrentHashMap<String, Integer>();
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key : all.keySet()) {
            if (key.contains("ImpressionCounter")) {
                String creativeId = key.split(";")[1];
                Integer count = (Integer) all.get(key);
                impressionCounter.put(creativeId, count);
            }
        }

        return impressionCounter;
    }

    /**
     * All matching keys are queued on one editor and applied together; apply updates memory at
     * once and writes to disk asynchronously.
     */
    public void clearImpressionCounterSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key : all.keySet()) {
            if (key.contains("ImpressionCounter")) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * The count is stored as given, replacing any earlier value for the same creative rather than
     * adding to it.
     */
    public void updateImpressionCounterSharedPreferences(String creativeId, int numberOfImpressions, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ImpressionCounter;" + creativeId, numberOfImpressions);
        editor.apply();
    }

    /**
     * With no stored expiration (0), the result is computed as now plus the configured duration
     * and is not saved. For example, 7 days gives now + 604,800,000 ms. A stored value is returned
     * as is, even if it lies in the past.
     */
    Date getFrequencyExpiration(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Long frequencyCapExpiration = sharedPreferences.getLong("frequencyCapExpiration", 0);
        Integer frequencyCapExpirationInDays = sharedPreferences.getInt("frequencyCapDurationInDays", 0);
        if (frequencyCapExpiration == 0) {
            Date expiration = new Date();
            expiration.setTime(expiration.getTime() + getDaysInMilliseconds(frequencyCapExpirationInDays));
            return expiration;
        }
        return new Date(frequencyCapExpiration);
    }

    /**
     * The in-memory properties and the stored value are both set to now plus the config's
     * duration, so both must exist on the Tapdaq singleton before this is called.
     */
    void updateFrequencyCapExpiration(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int frequencyCapInDays = Tapdaq.tapdaq().config().getFrequencyCapDurationInDays();
        long newExpiration = new Date().getTime() + getDaysInMilliseconds(frequencyCapInDays);
        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(newExpiration));
        editor.putLong("frequencyCapExpiration", newExpiration);
        editor.apply();
    }

    /**
     * Also sets "hasBeenInitialized", which makes loadConfigFromSharedPreferences and
     * getPropertiesLoadedFromSharedPreferences stop returning null. getFrequencyCapExpiration()
     * must be non-null, since getTime() is called on it.
     */
    void writePropertiesToSharedPreferences(TapdaqProperties tapdaqProperties, Context context) {
        SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
        editor.putBoolean("hasBeenInitialized", true);
        editor.putString("applicationId", tapdaqProperties.getApplicationId());
        editor.putString("clientKey", tapdaqProperties.getClientKey());
        editor.putString("idfa", tapdaqProperties.getIdfa());
        editor.putString("resolution", tapdaqProperties.resolution());
        editor.putString("country", tapdaqProperties.country());
        editor.putString("locale", tapdaqProperties.locale());
        editor.putString("androidVersion", tapdaqProperties.androidVersion());
        editor.putLong("frequencyCapExpiration", tapdaqProperties.getFrequencyCapExpiration().getTime());
        editor.putInt("aspectRatioHeight", tapdaqProperties.getAspectRatioHeight());
        editor.putInt("aspectRatioWidth", tapdaqProperties.getAspectRatioWidth());
        editor.putBoolean("isSlim", tapdaqProperties.isSlim());
        editor.apply();
    }

    /**
     * The supported creative types are joined into one ';'-separated string, which
     * transformCreativeTypes later splits back in the same order.
     */
    void writeConfigToSharedPreferences(TapdaqConfig tapdaqConfig, Context context) {
        SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
        editor.putBoolean("hasBeenInitialized", true);
        editor.putInt("frequencyCap", tapdaqConfig.getFrequencyCap());
        editor.putInt("frequencyCapDurationInDays", tapdaqConfig.getFrequencyCapDurationInDays());
        editor.putInt("maxNumberCache", tapdaqConfig.getMaxNumberOfCachedAdverts());
        editor.putBoolean("isBlockingIDFA", tapdaqConfig.isBlockingIDFAs());
        editor.putBoolean("testModeEnabled", tapdaqConfig.testAdvertsEnabled());
        editor.putString("supportedCreativeTypes", getStringForSharedPreferences(tapdaqConfig.getSupportedCreativeTypes()));
        editor.apply();
    }

    /**
     * Each value's toString is appended followed by ';', then the trailing ';' is removed. For
     * example [A, B] builds "A;B;" and returns "A;B"; an empty list returns "".
     */
    private String getStringForSharedPreferences(List<?> enums) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Object enumValue : enums) {
            stringBuilder.append(enumValue);
            stringBuilder.append(";");
        }

        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
        }

        return stringBuilder.toString();
    }

    /**
     * The result has one slot per ';'-separated part, in stored order, each converted by
     * CreativeType.toEnum.
     */
    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        String[] creativeTypesAsStrings = supportedCreativeTypes.split(";");
        CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];
        for (int i = 0; i < creativeTypesAsStrings.length; i++) {
            creativeTypes[i] = CreativeType.toEnum(creativeTypesAsStrings[i]);
        }
        return creativeTypes;
    }

    /**
     * Every read and write in this class goes through this one private-mode file named "tapdaq".
     */
    SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    /**
     * Uses commit, which writes synchronously, unlike the apply calls elsewhere. It removes every
     * key, including impression counters and the first-bootup marker.
     */
    void clearSharedPreferences(Context context) {
        getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * TimeUnit converts days to milliseconds, for example 1 day → 86,400,000; on overflow the
     * result saturates at Long.MAX_VALUE.
     */
    private long getDaysInMilliseconds(int numberOfDays) {
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    /**
     * Euclid's algorithm: (1920, 1080) → (1080, 840) → (840, 240) → (240, 120) → (120, 0) gives
     * 120. A zero denominator returns the numerator, so (0, 0) gives 0.
     */
    int getGreatestCommonFactor(int numerator, int denominator) {
        if (denominator == 0) return numerator;
        return getGreatestCommonFactor(denominator, numerator % denominator);
    }

    boolean getIsFirstBootup(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // The marker key is only written after the first bootup
        boolean isFirst = !sharedPreferences.contains("isFirstBootup");
        // The marker is written on every call, so only the first call after install or after
        // clearSharedPreferences returns true.
        sharedPreferences.edit().putBoolean("isFirstBootup", false).apply();

        return isFirst;
    }
}
