/*
 * Stores the SDK configuration, device properties, blocked targeting ids and per-id display
 * trackers in one private SharedPreferences file, and rebuilds them on fetch. Lists and trackers
 * are flattened into strings joined by delimiters from TapdaqSharedPreferencesKeys, and the fetch
 * methods split them back, so writers and readers must keep the same field order and delimiters.
 * fetchConfig and fetchProperties return null until a persist call has set the initialized flag.
 * fetchAdSettings also deletes expired tracker entries while reading. Every write goes through
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TapdaqRepositoryImpl implements TapdaqRepository {


    /**
     * Opened once in the constructor; every read and write in this class goes through it.
     */
    private SharedPreferences sharedPreferences;

    TapdaqRepositoryImpl(Context context) {
        // Every instance opens the same named file, so all instances see the same data.
        sharedPreferences = context.getSharedPreferences(TapdaqSharedPreferencesKeys.NAME, Context.MODE_PRIVATE);
    }


    @Override
    public Boolean hasInitializationDataBeenPersistedPreviously() {
        // Only the three keys written by persistProperties are checked, so a device that has run
        // persistConfiguration alone still reports false here.
        if (sharedPreferences.contains(TapdaqSharedPreferencesKeys.APPLICATION_ID) && sharedPreferences.contains(TapdaqSharedPreferencesKeys.CLIENT_KEY) && sharedPreferences.contains(TapdaqSharedPreferencesKeys.IDFA)){
            Log.i("TAPDAQ", "Tapdaq has previously been initialized on this device.");
            return true;
        } else {
            Log.e("TAPDAQ", "Tapdaq has not previously been initialized on this device.");
            return false;
        }
    }

    @Override
    public Map<CreativeType, AdQueue> fetchEmptyQueuesWithQueueIds() {
        String queueIds = sharedPreferences.getString(TapdaqSharedPreferencesKeys.QUEUE_IDS, null);
        // Returns null rather than an empty map when the key is absent or blank, so callers must
        // handle null.
        if (queueIds != null && !queueIds.isEmpty()){
            String[] queueIdArray = queueIds.split(TapdaqSharedPreferencesKeys.QUEUE_IDS_DELIMITER);
            return transformQueueIdsToMapOfAdQueues(queueIdArray);
        } else {
            return null;
        }
    }

    @Override
    public void persistConfiguration(TapdaqConfig config) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Both persist methods set this flag, so either one alone makes fetchConfig and
        // fetchProperties return objects, filled with defaults for the keys the other method would
        // have written.
        editor.putBoolean(TapdaqSharedPreferencesKeys.HAS_BEEN_INITIALIZED, true);
        editor.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP, config.getFrequencyCap());
        editor.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS, config.getFrequencyCapDurationInDays());
        editor.putInt(TapdaqSharedPreferencesKeys.MAX_NUMBER_OF_CACHED_ADVERTS, config.getMaxNumberOfCachedAdverts());
        editor.putBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS, config.isBlockingIDFAs());
        editor.putBoolean(TapdaqSharedPreferencesKeys.TEST_MODE_ENABLED, config.testAdvertsEnabled());
        // Joined with SUPPORTED_ENUM_DELIMITER and split again by transformCreativeTypes in
        // fetchConfig.
        editor.putString(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES, getStringForSharedPreferences(config.getSupportedCreativeTypes()));

        editor.apply();
    }

    @Override
    public void persistProperties(TapdaqProperties properties) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(TapdaqSharedPreferencesKeys.HAS_BEEN_INITIALIZED, true);
        editor.putString(TapdaqSharedPreferencesKeys.APPLICATION_ID, properties.getApplicationId());
        editor.putString(TapdaqSharedPreferencesKeys.CLIENT_KEY, properties.getClientKey());
        editor.putString(TapdaqSharedPreferencesKeys.IDFA, properties.getIdfa());
        editor.putString(TapdaqSharedPreferencesKeys.RESOLUTION, properties.resolution());
        editor.putString(TapdaqSharedPreferencesKeys.COUNTRY, properties.country());
        editor.putString(TapdaqSharedPreferencesKeys.LOCALE, properties.locale());
        editor.putString(TapdaqSharedPreferencesKeys.ANDROID_VERSION, properties.androidVersion());
        // Stored as epoch milliseconds, which fetchProperties wraps back into a Date; the
        // expiration must be non-null here.
        editor.putLong(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_EXPIRATION_TIME, properties.getFrequencyCapExpiration().getTime());
        editor.putInt(TapdaqSharedPreferencesKeys.ASPECT_RATIO_HEIGHT, properties.getAspectRatioHeight());
        editor.putInt(TapdaqSharedPreferencesKeys.ASPECT_RATIO_WIDTH, properties.getAspectRatioWidth());
        editor.putBoolean(TapdaqSharedPreferencesKeys.IS_SLIM, properties.isSlim());

        editor.apply();
    }

    @Override
    public void persistUpdatedAdSettings(AdSettings adSettings) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The blocked-id list is rewritten only when it changed, and is then marked as persisted
        // so the next call skips it.
        if (adSettings.excludedTargetingIdsHaveBeenUpdatedSinceLastPersist()){
            editor.putString(TapdaqSharedPreferencesKeys.BLOCKED_TARGETING_IDS, transformBlockedTargetingIdsForPersisting(adSettings.getExcludedTargetingIds()));
            adSettings.excludedTargetingIdsHaveBeenPersisted(true);
        }

        // Each changed id gets its own key, the tracker prefix plus the id, in the format from
        // convertToString; fetchFrequencyCapTracker finds these keys by that prefix.
        List<String> updatedIds = adSettings.extractIdsForUpdate();
        for(String id : updatedIds){
            DisplayTracker displayTracker = adSettings.getDisplayTracker(id);
            editor.putString(TapdaqSharedPreferencesKeys.SUBSCRIPTION_FREQUENCY_CAP_DATA + id, convertToString(displayTracker));
        }

        editor.apply();
    }

    @Override
    public TapdaqConfig fetchConfig() {

        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean(TapdaqSharedPreferencesKeys.HAS_BEEN_INITIALIZED, false);

        if (hasPreviouslyBeenInitializedCorrectly) {
            // This value must have been written by persistConfiguration, because
            // transformCreativeTypes splits it without checking for null.
            String supportedCreativeTypes = sharedPreferences.getString(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES, null);
            // Missing numeric and boolean keys fall back to 0 and false.
            Integer maxNumberOfCachedAdverts = sharedPreferences.getInt(TapdaqSharedPreferencesKeys.MAX_NUMBER_OF_CACHED_ADVERTS, 0);
            Boolean isBlockingIDFAs = sharedPreferences.getBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS, false);
            Integer frequencyCap = sharedPreferences.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP, 0);
            Integer frequencyCapDurationInDays = sharedPreferences.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS,0);
            Boolean testAdvertsEnabled = sharedPreferences.getBoolean(TapdaqSharedPreferencesKeys.TEST_MODE_ENABLED, false);

            return new TapdaqConfig()
                    .withCreativeTypesSupport(transformCreativeTypes(supportedCreativeTypes))
                    .withMaxNumberOfCachedAdverts(maxNumberOfCachedAdverts)
                    .withIDFABlocking(isBlockingIDFAs)
                    .withFrequencyCapping(frequencyCap,frequencyCapDurationInDays)
                    .withTestAdvertsEnabled(testAdvertsEnabled);
        }

        return null;
    }



    @Override
    public TapdaqProperties fetchProperties() {
        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean(TapdaqSharedPreferencesKeys.HAS_BEEN_INITIALIZED, false);
        if (hasPreviouslyBeenInitializedCorrectly) {
            String applicationId = sharedPreferences.getString(TapdaqSharedPreferencesKeys.APPLICATION_ID, null);
            String clientKey = sharedPreferences.getString(TapdaqSharedPreferencesKeys.CLIENT_KEY, null);
            String idfa = sharedPreferences.getString(TapdaqSharedPreferencesKeys.IDFA, null);
            String resolution = sharedPreferences.getString(TapdaqSharedPreferencesKeys.RESOLUTION, null);
            String country = sharedPreferences.getString(TapdaqSharedPreferencesKeys.COUNTRY, null);
            String locale = sharedPreferences.getString(TapdaqSharedPreferencesKeys.LOCALE, null);
            String androidVersion = sharedPreferences.getString(TapdaqSharedPreferencesKeys.ANDROID_VERSION, null);
            Integer aspectRatioHeight = sharedPreferences.getInt(TapdaqSharedPreferencesKeys.ASPECT_RATIO_HEIGHT, 0);
            Integer aspectRatioWidth = sharedPreferences.getInt(TapdaqSharedPreferencesKeys.ASPECT_RATIO_WIDTH, 0);
            Long frequencyCapExpiration = sharedPreferences.getLong(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_EXPIRATION_TIME,0);
            // Unlike the other booleans, this one defaults to true when the key is missing.
            Boolean isSlim = sharedPreferences.getBoolean(TapdaqSharedPreferencesKeys.IS_SLIM,true);

            // The eleventh constructor argument is always the literal false, not a stored value.
            return new TapdaqProperties(applicationId, clientKey, idfa, resolution, country, locale, androidVersion, new Date(frequencyCapExpiration), aspectRatioHeight, aspectRatioWidth, false, isSlim);

        }

        return null;
    }

    @Override
    public AdSettings fetchAdSettings() {
        // Blocked ids never come back as null, and the tracker map holds only entries that have
        // not yet expired.
        List<String> blockedTargetingIds = fetchBlockedTargetingIds();

        Map<String, DisplayTracker> frequencyCapTracker = fetchFrequencyCapTracker();

        return new AdSettings(blockedTargetingIds, frequencyCapTracker);

    }

    /**
     * Scans every stored key carrying the tracker prefix and rebuilds a DisplayTracker from its
     * four parts: cap, duration in days, display count and expiration millis. For example, parts
     * 3, 7, 1 and a future time become DisplayTracker(3, 7, 1, expiry) under the id left after the
     * prefix is removed. The same parts with a past time are deleted from storage instead.
     */
    private Map<String, DisplayTracker> fetchFrequencyCapTracker() {
        Map<String, DisplayTracker> frequencyCapTracker = new ConcurrentHashMap<>();

        // The key set comes from a getAll snapshot, and removals are queued on the editor, so the
        // loop never changes what it iterates over.
        Set<String> allKeys = sharedPreferences.getAll().keySet();
        Date now = new Date();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : allKeys){
            if (key.startsWith(TapdaqSharedPreferencesKeys.SUBSCRIPTION_FREQUENCY_CAP_DATA)){
                // Part index 3 is the expiration, matching the order convertToString writes.
                String[] frequencyCapData =  sharedPreferences.getString(key, null).split(TapdaqSharedPreferencesKeys.CAP_DURATION_COUNT_EXPIRATION_DELIMITER);
                Date expirationOfCapping = new Date(Long.valueOf(frequencyCapData[3]));
                // Uses a strict after check, so an entry whose expiration equals now is kept.
                boolean hasExpired = now.after(expirationOfCapping);

                if (hasExpired){
                    editor.remove(key);
                } else{
                    //Add back into frequency cap tracker
                    String id = key.replace(TapdaqSharedPreferencesKeys.SUBSCRIPTION_FREQUENCY_CAP_DATA,"");
                    // The id is the key with the prefix text removed, which reverses the key built
                    // in persistUpdatedAdSettings.
                    frequencyCapTracker.put(id,new DisplayTracker(Integer.valueOf(frequencyCapData[0]), Integer.valueOf(frequencyCapData[1]), Integer.valueOf(frequencyCapData[2]), expirationOfCapping));
                }
            }
        }

        // All expired keys are removed in one apply, which also runs when nothing was removed.
        editor.apply();

        return frequencyCapTracker;
    }

    private List<String> fetchBlockedTargetingIds() {
        String blockedTargetingIds = sharedPreferences.getString(TapdaqSharedPreferencesKeys.BLOCKED_TARGETING_IDS, null);
        // Returns an empty, mutable list rather than null when nothing is stored.
        if (blockedTargetingIds != null && !blockedTargetingIds.isEmpty()){
            String[] blockedTargetingIdArray = blockedTargetingIds.split(TapdaqSharedPreferencesKeys.BLOCKED_TARGETING_ID_DELIMITER);
            return new ArrayList<>(Arrays.asList(blockedTargetingIdArray));
        } else {
            return new ArrayList<>();
        }
    }

    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        // Tokens map one to one, in order, through CreativeType.toEnum, so each value's toString
        // form written at save time must be one that toEnum accepts.
        String[] creativeTypesAsStrings = supportedCreativeTypes.split(TapdaqSharedPreferencesKeys.SUPPORTED_ENUM_DELIMITER);
        CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];

        for (int i = 0; i < creativeTypesAsStrings.length ; i ++){
            creativeTypes[i] = CreativeType.toEnum(creativeTypesAsStrings[i]);
        }

        return creativeTypes;
    }


    /**
     * Joins each element's toString with the delimiter and then trims the trailing one; for [A, B]
     * the builder holds A, delimiter, B, delimiter before the trim. Because deleteCharAt removes a
     * single character, the trim relies on the delimiter being one character long. An empty list
     * gives an empty string.
     */
    private String getStringForSharedPreferences(List<?> enums) {
        StringBuilder stringBuilder = new StringBuilder();

        for(Object enumValue :  enums){
            stringBuilder.append(enumValue);
            stringBuilder.append(TapdaqSharedPreferencesKeys.SUPPORTED_ENUM_DELIMITER);
        }

        if (stringBuilder.length() != 0){
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(TapdaqSharedPreferencesKeys.SUPPORTED_ENUM_DELIMITER));
        }

        return stringBuilder.toString();
    }


    /**
     * Each entry has the form creative type, delimiter, queue id. Exactly one AdQueue is made per
     * creative type. If a type appears twice, the later entry's setQueueId call replaces the
     * earlier id, so the map never holds more queues than there are distinct types.
     */
    private Map<CreativeType, AdQueue> transformQueueIdsToMapOfAdQueues(String[] sharedPrefQueueIds) {
        Map<CreativeType, AdQueue> queueIdMap = new HashMap<>();
        for (String sharedPrefQueueId : sharedPrefQueueIds) {
            String[] creativeTypeQueueId = sharedPrefQueueId.split(TapdaqSharedPreferencesKeys.QUEUE_ID_CREATIVE_TYPE_QUEUE_ID_DELIMITER);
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
     * Uses the same join-then-trim scheme as getStringForSharedPreferences, and
     * fetchBlockedTargetingIds splits the result again. An id containing the delimiter would come
     * back as several ids.
     */
    private String transformBlockedTargetingIdsForPersisting(List<String> excludedTargetingIds){

        StringBuilder stringBuilder = new StringBuilder();

        for(String blockedTargetingId :  excludedTargetingIds){
            stringBuilder.append(blockedTargetingId);
            stringBuilder.append(TapdaqSharedPreferencesKeys.BLOCKED_TARGETING_ID_DELIMITER);
        }

        if (stringBuilder.length() != 0){
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(TapdaqSharedPreferencesKeys.BLOCKED_TARGETING_ID_DELIMITER));
        }

        return stringBuilder.toString();
    }

    /**
     * Writes cap, duration, count and expiration millis, the order fetchFrequencyCapTracker reads
     * them back in. The leading empty string makes the first int join as text instead of being
     * added as a number. For example, cap 5, 1 day and count 2 give 5, delimiter, 1, delimiter, 2,
     * delimiter, millis.
     */
    private String convertToString(DisplayTracker displayTracker) {
        return "" + displayTracker.getDisplayCap() + TapdaqSharedPreferencesKeys.CAP_DURATION_COUNT_EXPIRATION_DELIMITER + displayTracker.getDurationInDays() + TapdaqSharedPreferencesKeys.CAP_DURATION_COUNT_EXPIRATION_DELIMITER + displayTracker.getDisplayCount() + TapdaqSharedPreferencesKeys.CAP_DURATION_COUNT_EXPIRATION_DELIMITER + displayTracker.getExpirationOfCapping().getTime();
    }


}
