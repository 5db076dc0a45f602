package com.tapdaq.sdk.queues;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ValidationLog;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.ads.interstitial.InterstitialAd;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches queue ids/queues from the server.
 */
class QueueFetcher {

    private final QueueApi api;
    private final String appId;
    private final String clientKey;

    public QueueFetcher(String appId, String clientKey) {

        this.api = new AdQueueFetcher();
        this.appId = appId;
        this.clientKey = clientKey;
    }

    /**
     * Fetch the ads of the passed queue from the server.
     *
     * @param context The application context.
     * @param queueId The id of the queue to update.
     * @return The ads of the queue, empty if the server could not be reached,
     * or null if they could not be parsed.
     */
    public List fetchAds(Context context, String queueId) {

        // A null queue id skips the request and is reported like an unreachable server.
        JSONObject queueJSON = fetchQueueJson(context, queueId);
        if (queueJSON == null) {
            TLog.error("Failed to fetch ad queue from server! queueId=" + queueId);

            Tapdaq.tapdaq().callbacks().didFailToReachServer();
            // An unreachable server gives an empty list, while malformed JSON gives null from
            // parseAds.
            return new ArrayList<>();
        }

        return parseAds(queueJSON, queueId);
    }

    /**
     * Dynamically update the queue ids from server and update
     * the {@link AdQueue}s accordingly.
     * <br/><br/>
     *
     * @param context         The application context.
     * @param statsManager    Stats engine.
     * @param queueManager    Queue engine.
     * @param queuesByType    Map of {@link AdQueue}s with respective {@link CreativeType}.
     * @param config          Tapdaq configuration.
     * @param adSettings      Per-ad display caps.
     */
    public void updateQueues(Context context,
                             TDStatsManager statsManager,
                             TDQueueManager queueManager,
                             Map<CreativeType, AdQueue> queuesByType,
                             TapdaqConfig config,
                             AdSettings adSettings) {

        // Null means the fetch or parse failed, and the queues and stored ids stay as they are. An
        // empty map, returned when no types are supported, removes every queue and stores an empty
        // string.
        Map<CreativeType, String> fetchedIds = fetchQueueIds(context, config);
        if (fetchedIds != null) {

            TLog.info("Updating queue ids to matched the fetched ones.");
            // Missing queues are added before the refresh, so every fetched type has a queue. New
            // queues have a null id, so they are always refreshed. Ids are saved last, after
            // setQueueId.
            removeUnsupportedQueues(queuesByType, fetchedIds);
            addMissingQueues(queuesByType, fetchedIds);
            refreshChangedQueues(context, config, statsManager, queueManager, queuesByType, fetchedIds, adSettings);
            TLog.info("Writing queue ids to shared preferences.");
            saveQueueIds(queuesByType, context);
            TLog.info("Done updating queue ids.");

        }
    }

    /**
     * @param context The application context.
     * @return Fetched queue ids from server or null
     * if unable to fetch.
     */
    @Nullable
    private Map<CreativeType, String> fetchQueueIds(Context context, TapdaqConfig config) {

        List supportedTypes = config.getSupportedCreativeTypes();
        if (supportedTypes == null || supportedTypes.isEmpty()) {
            TLog.warning("Missing supported creative types - this means there will be no queue ids and no ads.");
            // Empty rather than null, so updateQueues still runs and drops all local queues.
            return Collections.EMPTY_MAP;

        } else {
            return fetchQueueIdsFromServer(context, config);
        }
    }

    @Nullable
    private Map<CreativeType, String> fetchQueueIdsFromServer(Context context, TapdaqConfig config) {

        // The request carries appId:clientKey plus the device resolution, country and Android
        // version.
        JSONObject object = api.requestQueueIds(context,
                getQueueKey(),
                config.getSupportedCreativeTypes(),
                config.getSupportedTypesWithTags(context),
                TDDeviceInfo.getResolution(context),
                TDDeviceInfo.getCountry(context),
                TDDeviceInfo.getAndroidVersion());

        if (!ValidationLog.notNull(object, "Failed to fetch queue ids from server")) {
            return null;
        }

        try {
            // A missing queueIdList, or an entry missing either key, makes the whole fetch return
            // null.
            JSONArray queueIds = object.getJSONArray("queueIdList");

            TLog.info("Fetched " + queueIds.length() + " queueIds from the server");
            return parseQueueIds(queueIds);

        } catch (JSONException e) {
            TLog.error("Couldn't convert fetched queue ids to JSON!", e);
            return null;
        }
    }

    /**
     * Remove {@link AdQueue}s not specified in fetched queue ids.
     *
     * @param queuesByType Current queues.
     * @param fetchedIds   Fetched queue ids.
     */
    private void removeUnsupportedQueues(Map<CreativeType, AdQueue> queuesByType,
                                         Map<CreativeType, String> fetchedIds) {

        // Removing entries during this loop relies on queuesByType being the manager's
        // ConcurrentHashMap. A plain HashMap would throw ConcurrentModificationException.
        for (CreativeType creativeType : queuesByType.keySet()) {
            if (!fetchedIds.containsKey(creativeType)) {
                queuesByType.remove(creativeType);
            }
        }
    }

    /**
     * Add {@link AdQueue}s specified by fetched queue ids but
     * doesn't yet exist locally.
     *
     * @param queuesByType Current queues.
     * @param fetchedIds   New queue ids.
     */
    private void addMissingQueues(Map<CreativeType, AdQueue> queuesByType,
                                  Map<CreativeType, String> fetchedIds) {

        for (CreativeType creativeType : fetchedIds.keySet()) {
            if (!queuesByType.containsKey(creativeType)) {
                queuesByType.put(creativeType, new AdQueue(creativeType));
            }
        }
    }

    /**
     * Refresh {@link AdQueue}s specified by fetched queue ids that also
     * happens to already exist locally but have new queue ids.
     *
     * @param context         The application context.
     * @param config          Tapdaq configuration.
     * @param statsManager    Stats engine.
     * @param queueManager    Queue engine.
     * @param queuesByType    Current queues.
     * @param fetchedQueueIds Fetched queue ids.
     * @param adSettings      Per-ad display caps.
     */
    private void refreshChangedQueues(Context context,
                                      TapdaqConfig config,
                                      TDStatsManager statsManager,
                                      TDQueueManager queueManager,
                                      Map<CreativeType, AdQueue> queuesByType,
                                      Map<CreativeType, String> fetchedQueueIds,
                                      AdSettings adSettings) {

        for (CreativeType creativeType : fetchedQueueIds.keySet()) {
            // Never null here, because addMissingQueues created a queue for every fetched type.
            AdQueue adQueue = queuesByType.get(creativeType);
            String fetchedQueueId = fetchedQueueIds.get(creativeType);
            String localQueueId = adQueue.getQueueId();
            // Only queues with a new or unset id are refetched. Queues whose id matches keep their
            // current ads.
            if (localQueueId == null || !localQueueId.equals(fetchedQueueId)) {
                adQueue.setQueueId(fetchedQueueId);
                refreshQueue(context, config, statsManager, queueManager, adQueue, adSettings);
            }
        }
    }

    /**
     * Fetch list of ads for the queue and replace currently stored ones.
     *
     * @param context      The application context.
     * @param config       Tapdaq configuration.
     * @param statsManager Stats engine.
     * @param queueManager Queue engine.
     * @param adQueue      Queue to refresh.
     * @param adSettings   Per-ad display caps.
     */
    public void refreshQueue(Context context,
                             TapdaqConfig config,
                             TDStatsManager statsManager,
                             TDQueueManager queueManager,
                             AdQueue adQueue,
                             AdSettings adSettings) {

        // Tag queues are rebuilt from the same list before the main queue is updated. An
        // unreachable server yields an empty list, which fires the no-ads callbacks.
        List newAds = fetchAds(context, adQueue.getQueueId());
        queueManager.createTagQueues(context, config, statsManager, newAds, adQueue.creativeType, adSettings);
        adQueue.updateAds(context, config, newAds, statsManager, adSettings);
    }

    /**
     * Save the queue ids of the local queues.
     *
     * @param context       The application context.
     * @param adQueues The local queues to save.
     */
    private void saveQueueIds(Map<CreativeType, AdQueue> adQueues, Context context) {

        StorageBase mStorage = new Storage(context);

        StringBuilder builder = new StringBuilder();

        for (CreativeType creativeType : adQueues.keySet()) {
            String queueId = adQueues.get(creativeType).getQueueId();
            if (queueId != null) {
                // Entries are written as the creative type, ':', then the queue id, joined by ';'.
                // TDQueueManager.parseQueueIds reads this form back, so ids must not contain ':'
                // or ';'. Queues without an id are not saved.
                builder.append(creativeType);
                builder.append(":");
                builder.append(queueId);

                // Separator, the trailing one is removed below.
                builder.append(";");
            }
        }

        // Remove last ";" if string is not empty.
        if (builder.length() != 0) {
            // Only one trailing ';' exists, so A:1;B:2; becomes A:1;B:2.
            builder.deleteCharAt(builder.lastIndexOf(";"));
        }

        // An empty builder stores an empty string, which loads back as no queues.
        mStorage.putString("queueIds", builder.toString());
    }

    /**
     * @param queueIdList List of [{@link CreativeType}, queueId]s.
     * @return A Map of unique {@link String} queue ids ids per {@link CreativeType}.
     * @throws JSONException
     */
    private Map<CreativeType, String> parseQueueIds(JSONArray queueIdList)
            throws JSONException {

        Map map = new HashMap<>();

        for (int i = 0; i < queueIdList.length(); i++) {

            JSONObject queueIdJSON = queueIdList.getJSONObject(i);
            CreativeType creativeType = CreativeType.toEnum(
                    queueIdJSON.getString("creativeType"));
            String queueId = queueIdJSON.getString("queueId");
            // When the server lists a type twice, the first id is kept.
            if (!map.containsKey(creativeType)) {
                map.put(creativeType, queueId);
            }
        }

        return map;
    }

    private List parseAds(JSONObject queueJSON, String queueId) {
        List adContainer = new ArrayList<>();
        try {
            // A response without adverts is a valid empty queue, not an error.
            if (!queueJSON.has("adverts")) {
                TLog.info("No ads found for queueId=" + queueId);
            } else {
                JSONArray adverts = queueJSON.getJSONArray("adverts");
                for (int i = 0; i < adverts.length(); i++) {
                    JSONObject advert = adverts.getJSONObject(i);
                    // The presence of metadata alone decides native versus interstitial.
                    if (advert.has("metadata")) {
                        adContainer.add(parseNativeAd(advert));
                    } else {
                        adContainer.add(parseInterstitialAd(advert));
                    }
                }
            }
        } catch (JSONException e) {
            // One bad advert discards the whole queue, not just that ad.
            TLog.error("Could not convert json queues to ads! queueId=" + queueId, e);
            return null;

        }
        return adContainer;
    }

    private InterstitialAd parseInterstitialAd(JSONObject jsonAd) throws JSONException {
        // Optional fields become null when absent, and an empty customUrl counts as absent.
        // isBlockingInstalledApp defaults to false. placementTags is passed as the array's JSON
        // text, with each "},{" turned into " ," and then split on spaces. A missing appId,
        // targetingId, storeId, creativeId or imageUrl throws.
        InterstitialAd interstitial = new InterstitialAd(
                jsonAd.getString("appId"),
                jsonAd.has("subscriptionId") ? jsonAd.getString("subscriptionId") : null,
                jsonAd.getString("targetingId"),
                jsonAd.getString("storeId"),
                jsonAd.has("customUrl") && !jsonAd.getString("customUrl").isEmpty() ? jsonAd.getString("customUrl") : null,
                (jsonAd.has("isBlockingInstalledApp") && jsonAd.getBoolean("isBlockingInstalledApp")),
                jsonAd.has("frequencyCap") ? jsonAd.getInt("frequencyCap") : null,
                jsonAd.has("frequencyCapDurationInDays") ? jsonAd.getInt("frequencyCapDurationInDays") : null,
                (jsonAd.has("placementTags") ? jsonAd.getJSONArray("placementTags").toString().replace("},{", " ,").split(" ") : null)
        );

        interstitial.setCreative(new Creative(
                jsonAd.getString("creativeId"),
                jsonAd.getString("imageUrl")
        ));

        return interstitial;
    }

    private NativeAd parseNativeAd(JSONObject jsonAd) throws JSONException {
        // iconUrl is required in metadata. The other metadata fields are optional and become null
        // when absent.
        JSONObject meta = jsonAd.getJSONObject("metadata");
        NativeAd nativeAd = new NativeAd(
                jsonAd.getString("appId"),
                jsonAd.has("subscriptionId") ? jsonAd.getString("subscriptionId") : null,
                jsonAd.getString("targetingId"),
                jsonAd.getString("storeId"),
                jsonAd.has("customUrl") && !jsonAd.getString("customUrl").isEmpty() ? jsonAd.getString("customUrl") : null,
                (jsonAd.has("isBlockingInstalledApp") && jsonAd.getBoolean("isBlockingInstalledApp")),
                jsonAd.has("frequencyCap") ? jsonAd.getInt("frequencyCap") : null,
                jsonAd.has("frequencyCapDurationInDays") ? jsonAd.getInt("frequencyCapDurationInDays") : null,
                (jsonAd.has("placementTags") ? jsonAd.getJSONArray("placementTags").toString().replace("},{", " ,").split(" ") : null),
                meta.getString("iconUrl"),
                meta.has("appName") ? meta.getString("appName") : null,
                meta.has("description") ? meta.getString("description") : null,
                meta.has("ageRating") ? meta.getString("ageRating") : null,
                meta.has("appSize") ? meta.getString("appSize") : null,
                meta.has("averageReview") ? meta.getString("averageReview") : null,
                meta.has("totalReviews") ? meta.getString("totalReviews") : null,
                meta.has("category") ? meta.getString("category") : null,
                meta.has("appVersion") ? meta.getString("appVersion") : null,
                meta.has("price") ? meta.getString("price") : null,
                meta.has("currency") ? meta.getString("currency") : null,
                meta.has("developerName") ? meta.getString("developerName") : null,
                meta.has("ctaText") ? meta.getString("ctaText") : null
        );

        nativeAd.setCreative(new Creative(
                jsonAd.getString("creativeId"),
                jsonAd.getString("imageUrl"))
        );

        return nativeAd;
    }

    @Nullable
    private JSONObject fetchQueueJson(Context context, String queueId) {

        return queueId != null ? api.requestQueue(context, getQueueKey(), queueId) : null;
    }

    private String getQueueKey() {

        // appId and clientKey joined by ':' identify the app in both kinds of request.
        return this.appId + ":" + this.clientKey;
    }
}
