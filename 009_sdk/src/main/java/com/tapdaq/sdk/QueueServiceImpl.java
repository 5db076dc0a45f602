/*
 * Fetches ad queues, queue ids and blocked ids through the integration service and turns the JSON
 * into ads, queues and stored preference strings. Every request carries credentials built from the
 * SDK properties. A queue-id refresh reconciles the SDK's queue map against the fetched ids in a
 * fixed order: drop, add, then reassign and refresh. It then saves the ids to the private tapdaq
 * preferences. A blocked-id refresh updates the SDK's excluded ids and saves them too. A parse
 * failure in either refresh is logged and stops it before anything is changed or saved.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueServiceImpl implements QueueService {

  private final TapdaqQueueIntegrationService integrationService;

  public QueueServiceImpl() {
    integrationService = new TapdaqQueueIntegrationServiceImpl();
  }

  public List<Ad> fetchAds(String queueId) {
    // A null queue id skips the request; either that or a null response gives an empty list.
    JSONObject fetchedAdQueue = validateQueueIdAndFetch(queueId);
    if (fetchedAdQueue == null) {
      Log.e("TAPDAQ", "Failed to fetch ad queue from server! queueId=" + queueId);
      return new ArrayList<>();
    }
    return convertToAds(fetchedAdQueue);
  }

  public void updateQueueIdsAndCorrespondingQueues(Context context) {
    JSONObject jsonObject = integrationService.fetchQueueIds(getCredentials(),
                                                               Tapdaq.tapdaq().config().getSupportedCreativeTypes(),
                                                               Tapdaq.tapdaq().properties().resolution(),
                                                               Tapdaq.tapdaq().properties().country(),
                                                               Tapdaq.tapdaq().properties().androidVersion());
    // Nothing stored changes when the fetch fails.
    if (!ValidationLog.notNull(jsonObject, "Failed to fetch queue ids from server")) return;

    Map<CreativeType, AdQueue> storedQueues = Tapdaq.tapdaq().getQueues();
    Map<CreativeType, String> fetchedQueueIds;
    try {
      JSONArray queues = jsonObject.getJSONArray(QueueIdJSON.QUEUE_IDS);
      Log.i("TAPDAQ", "Fetched " + queues.length() + " queueIds from the server");

      fetchedQueueIds = convertFetchedJSONToMap(queues);
    } catch (JSONException e) {
      Log.e("TAPDAQ", "Couldn't convert fetched queue ids to JSON!", e);
      return;
    }

    Log.i("TAPDAQ", "Updating queue ids to matched the fetched ones.");
    // Order matters: stale types go first, then new types get empty queues, so the update step
    // finds a queue for every fetched type. For example, stored {A, B} with fetched {B, C} leaves
    // {B, C}.
    removeRedundantQueuesFromStored(storedQueues, fetchedQueueIds);
    addNewQueuesToStored(storedQueues, fetchedQueueIds);
    updateQueueIdsAndQueues(storedQueues, fetchedQueueIds);

    Log.i("TAPDAQ", "Writing queue ids to shared preferences.");
    // Saves the ids left after reconciliation, including ids that were kept unchanged.
    writeQueueIdsToSharedPreferences(storedQueues, context);

    Log.i("TAPDAQ", "Done updating queue ids.");
  }

  public void updateBlockedTargetingIds(Context context) {
    Log.i("TAPDAQ", "IDFA blocking is enabled. Will now update blocked targeting ids.");

    // Filled in full before any state changes, so a bad entry leaves both the excluded ids and the
    // preferences as they were.
    List<String> blockedTargetingIds = new ArrayList<>();
    try {
      JSONArray targetingIds = integrationService.fetchBlockedTargetingIds(getCredentials(),
                                                                           Tapdaq.tapdaq().properties().getIdfa());
      if (!ValidationLog.notNull(targetingIds, "Failed to fetch blocked targeting ids from server")) return;

      Log.i("TAPDAQ", "Fetched " + targetingIds.length() + " blocked targeting ids from the server");

      for (int i = 0; i < targetingIds.length(); i++) {
        blockedTargetingIds.add(targetingIds.getString(i));
      }
      // The in-memory ids are replaced first; the preferences write runs only after this succeeds.
      Tapdaq.tapdaq().updateExcludedTargetingIds(blockedTargetingIds);
    } catch (JSONException e) {
      Log.e("TAPDAQ", "Couldn't convert fetched targeting ids to JSON!", e);
      return;
    }

    Log.i("TAPDAQ", "Writing blocked targeting ids to shared preferences.");
    writeTargetingIdsToSharedPreferences(blockedTargetingIds, context);

    Log.i("TAPDAQ", "Done updating blocked targeting ids.");
  }

  /**
   * Drops every stored type the server no longer lists, discarding its queue.
   */
  private void removeRedundantQueuesFromStored(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
    // Remove through the iterator so the map can be modified while iterating
    Iterator<CreativeType> keys = storedQueues.keySet().iterator();
    while (keys.hasNext()) {
      CreativeType key = keys.next();
      if(!fetchedQueueIds.containsKey(key)) {
        keys.remove();
      }
    }
  }

  /**
   * New types get a fresh AdQueue; existing ones keep their queue and ads.
   */
  private void addNewQueuesToStored(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
    for(CreativeType creativeType : fetchedQueueIds.keySet()) {
      if (!storedQueues.containsKey(creativeType)) {
        storedQueues.put(creativeType, new AdQueue(creativeType));
      }
    }
  }

  /**
   * Every fetched type has a queue by now because addNewQueuesToStored ran first. A queue is
   * refreshed only when it has no id or its id changed. An unchanged id keeps the queue's current
   * ads without a refetch.
   */
  private void updateQueueIdsAndQueues(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
    for(CreativeType creativeType : fetchedQueueIds.keySet()) {
      AdQueue storedAdQueue = storedQueues.get(creativeType);
      String fetchedQueueId = fetchedQueueIds.get(creativeType);
      String storedQueueId = storedAdQueue.getQueueId();
      if (storedQueueId == null || !storedQueueId.equals(fetchedQueueId)) {
        storedAdQueue.setQueueId(fetchedQueueId);
        storedAdQueue.update();
      }
    }
  }

  /**
   * Stores queue ids as type:queueId pairs joined by semicolons, with each type written through
   * its toString, for example "typeA:q1;typeB:q2". Queues with no id are skipped. An empty result
   * stores an empty string, overwriting any earlier value.
   */
  private void writeQueueIdsToSharedPreferences(Map<CreativeType, AdQueue> storedQueues, Context context) {
    SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);
    StringBuilder     queueIdsToStore         = new StringBuilder();

    for (CreativeType key : storedQueues.keySet()) {
      AdQueue adQueue = storedQueues.get(key);
      String queueId = adQueue.getQueueId();
      if (queueId != null) {
        queueIdsToStore.append(key).append(":").append(queueId).append(";");
      }
    }
    if (queueIdsToStore.length() != 0) {
      // Drops the trailing separator. The guard matters because with nothing appended, lastIndexOf
      // returns -1 and deleteCharAt would throw.
      queueIdsToStore.deleteCharAt(queueIdsToStore.lastIndexOf(";"));
    }

    SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
    editor.putString("queueIds", queueIdsToStore.toString());
    // apply writes asynchronously, so the call returns before the data reaches disk.
    editor.apply();
  }

  /**
   * Joins the ids with semicolons, so [t1, t2] becomes "t1;t2"; an empty list stores an empty
   * string.
   */
  private void writeTargetingIdsToSharedPreferences(List<String> blockedTargetingIds, Context context) {
    SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);
    StringBuilder     targetingIdsToStore     = new StringBuilder();

    for (String targetingId : blockedTargetingIds) {
      targetingIdsToStore.append(targetingId).append(";");
    }
    if (targetingIdsToStore.length() != 0) {
      targetingIdsToStore.deleteCharAt(targetingIdsToStore.lastIndexOf(";"));
    }

    SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
    editor.putString("blockedTargetingIds", targetingIdsToStore.toString());
    editor.apply();
  }

  private SharedPreferences getSharedPreferences(Context context) {
    // Both writers share this private preferences file named tapdaq.
    return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
  }

  /**
   * The first entry per creative type wins and later duplicates are ignored, so [{T, q1}, {T, q2}]
   * maps T to q1. A missing creativeType or queueId key throws and aborts the whole refresh.
   */
  private Map<CreativeType, String> convertFetchedJSONToMap(JSONArray jsonArray) throws JSONException {
    Map<CreativeType, String> fetchedQueueIds = new HashMap<>();

    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject queueId = jsonArray.getJSONObject(i);
      CreativeType creativeType = CreativeType.toEnum(queueId.getString(QueueIdJSON.CREATIVE_TYPE));
      String queueIdToStore = queueId.getString(QueueIdJSON.QUEUE_ID);
      if (!fetchedQueueIds.containsKey(creativeType)) {
        fetchedQueueIds.put(creativeType, queueIdToStore);
      }
    }

    return fetchedQueueIds;
  }

  /**
   * One malformed advert discards the whole list, and the method then returns null rather than the
   * ads parsed so far.
   */
  private List<Ad> convertToAds(JSONObject queue) {
    List<Ad> newAds = new ArrayList<>();
    try {
      JSONArray adverts = queue.getJSONArray(QueueJSON.ADS);

      for (int i = 0; i < adverts.length(); i++) {
        JSONObject jsonAd = adverts.getJSONObject(i);
        if (jsonAd.has(QueueJSON.METADATA)) {
          newAds.add(convertToNativeAd(jsonAd));
        } else {
          newAds.add(convertToInterstitialAd(jsonAd));
        }
      }
    } catch (JSONException e) {
      Log.e("TAPDAQ", "Could not convert json queues to ads!", e);
      return null;
    }
    return newAds;
  }

  private InterstitialAd convertToInterstitialAd(JSONObject jsonAd) throws JSONException {
    // appId, targetingId, storeId, creativeId and imageUrl are required and throw when absent.
    // When missing, subscriptionId and customUrl become null and the blocking flag becomes false.
    InterstitialAd interstitialAd = new InterstitialAd(jsonAd.getString(QueueJSON.APPLICATION_ID),
                                                       jsonAd.has(QueueJSON.SUBSCRIPTION_ID) ? jsonAd.getString(QueueJSON.SUBSCRIPTION_ID) : null,
                                                       jsonAd.getString(QueueJSON.TARGETING_ID),
                                                       jsonAd.getString(QueueJSON.STORE_ID),
                                                       jsonAd.has(QueueJSON.CUSTOM_URL) ? jsonAd.getString(QueueJSON.CUSTOM_URL) : null,
                                                       jsonAd.has(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED) && jsonAd.getBoolean((QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED)));

    interstitialAd.setCreative(new Creative(jsonAd.getString(QueueJSON.CREATIVE_ID), jsonAd.getString(QueueJSON.IMAGE_URL)));

    return interstitialAd;
  }

  private NativeAd convertToNativeAd(JSONObject jsonAd) throws JSONException {
    // Every metadata field is required here, unlike the optional advert fields. The creative type
    // is left unset for the caller to set on the NativeAd.
    JSONObject metaData = jsonAd.getJSONObject(QueueJSON.METADATA);

    NativeAd nativeAd = new NativeAd(jsonAd.getString(QueueJSON.APPLICATION_ID),
                                     jsonAd.has(QueueJSON.SUBSCRIPTION_ID) ? jsonAd.getString(QueueJSON.SUBSCRIPTION_ID) : null,
                                     jsonAd.getString(QueueJSON.TARGETING_ID),
                                     jsonAd.getString(QueueJSON.STORE_ID),
                                     jsonAd.has(QueueJSON.CUSTOM_URL) ? jsonAd.getString(QueueJSON.CUSTOM_URL) : null,
                                     jsonAd.has(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED) && jsonAd.getBoolean((QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED)),
                                     metaData.getString(QueueJSON.META_ICON_URL),
                                     metaData.getString(QueueJSON.META_APPLICATION_NAME),
                                     metaData.getString(QueueJSON.META_DESCRIPTION),
                                     metaData.getString(QueueJSON.META_AGE_RATING),
                                     metaData.getString(QueueJSON.META_APPLICATION_SIZE),
                                     metaData.getString(QueueJSON.META_AVERAGE_REVIEW_SCORE),
                                     metaData.getString(QueueJSON.META_NUMBER_OF_REVIEWS),
                                     metaData.getString(QueueJSON.META_CATEGORY),
                                     metaData.getString(QueueJSON.META_APPLICATION_VERSION),
                                     metaData.getString(QueueJSON.META_PRICE),
                                     metaData.getString(QueueJSON.META_CURRENCY));

    nativeAd.setCreative(new Creative(jsonAd.getString(QueueJSON.CREATIVE_ID), jsonAd.getString(QueueJSON.IMAGE_URL)));

    return nativeAd;
  }

  @Nullable
  private JSONObject validateQueueIdAndFetch(String queueId) {
    // A null queue id returns null without a request.
    return (queueId != null) ? integrationService.fetchAdQueue(getCredentials(), queueId) : null;
  }

  private String getCredentials() {
    // Credentials take the form applicationId:clientKey.
    return Tapdaq.tapdaq().properties().getApplicationId() + ":" + Tapdaq.tapdaq().properties().getClientKey();
  }

}
