package com.tapdaq.sdk.queues;

import android.content.Context;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the {@link AdQueue}s and {@link AdTagQueue} ensuring adverts are/remain up-to-date for
 * the device in use.
 */
public final class TDQueueManager {

    private final QueueFetcher fetcher;
    private Map<CreativeType, AdQueue> queuesByType = new ConcurrentHashMap<>();
    private Map<String, AdTagQueue> queuesByTag = new ConcurrentHashMap<>();

    public TDQueueManager(String appId, String clientKey) {

        this.fetcher = new QueueFetcher(appId, clientKey);
    }

    /**
     * Fetches queue ids from the server and adds queues
     * for the supported {@link CreativeType}s.
     *
     * @param context        The application context.
     * @param config         Tapdaq configuration.
     * @param statsManager   Stats engine.
     * @param adSettings     Per-ad display caps.
     */
    public void initiateQueues(Context context,
                               TapdaqConfig config,
                               TDStatsManager statsManager,
                               AdSettings adSettings) {

        // Stored queues are refreshed with their saved ids first, so ads load before the server
        // answers. updateQueues then refetches only the queues whose id changed.
        Map<CreativeType, AdQueue> storedQueues = loadQueueIdsFromSharedPreferences(context);

        if (storedQueues != null && !storedQueues.isEmpty()) {
            TLog.info("Adding and fetching queues from shared preferences");
            queuesByType.putAll(storedQueues);

            for (AdQueue adQueue : queuesByType.values()) {
                fetcher.refreshQueue(context, config, statsManager, this, adQueue, adSettings);
            }
        } else {
            TLog.info("No queue ids stored.");
        }

        TLog.info("Fetching queueids and updating queues if needed.");
        // Runs even when nothing was stored, and creates the queues from the fetched ids.
        this.fetcher.updateQueues(context, statsManager, this, queuesByType, config, adSettings);
    }

    /**
     * Loads the queue ids stored on the device and creates
     * a queue for each of them.
     * @param context The Application context
     *
     * @return The {@link AdQueue} per {@link CreativeType},
     * or null if no queue ids are stored.
     */
    public Map<CreativeType, AdQueue> loadQueueIdsFromSharedPreferences(Context context) {

        Storage mStorage = new Storage(context);
        String queueIds = mStorage.getString("queueIds");

        // A missing value and an empty value both give null, meaning no queues.
        if (queueIds != null && !queueIds.isEmpty()) {
            return parseQueueIds(queueIds.split(";"));
        }

        return null;
    }

    /**
     * @param queueInfos List of queue information e.g: "CreativeType:queueId;".
     * @return The corresponding {@link AdQueue} per {@link CreativeType}.
     */
    private Map<CreativeType, AdQueue> parseQueueIds(String[] queueInfos) {

        Map<CreativeType, AdQueue> adQueues = new HashMap<>();
        for (String queueInfo : queueInfos) {

            // Each entry is a name accepted by CreativeType.toEnum, then ':', then the queue id.
            // The id is the second ':'-separated part.
            String[] info = queueInfo.split(":");
            CreativeType creativeType = CreativeType.toEnum(info[0]);
            String queueId = info[1];

            // Repeated types share one queue, so the last stored id for a type wins.
            if (!adQueues.containsKey(creativeType)) {
                adQueues.put(creativeType, new AdQueue(creativeType));
            }

            TLog.info("Stored queue id for " + creativeType + " : " + queueId);
            adQueues.get(creativeType).setQueueId(queueId);
        }
        return adQueues;
    }

    /**
     * Add one {@link AdTagQueue} per {@link String} tag
     * found from the list of {@link Ad}s.
     *
     * @param context           The application context.
     * @param config            Tapdaq configuration.
     * @param statsManager      Stats engine.
     * @param ads               List of {@link Ad}s to separate into tags.
     * @param creativeType      Ads' {@link CreativeType}.
     * @param adSettings        Per-ad display caps.
     */
    void createTagQueues(Context context,
                         TapdaqConfig config,
                         TDStatsManager statsManager,
                         List ads,
                         CreativeType creativeType,
                         AdSettings adSettings) {

        Map<String, List> adsByTag = new HashMap<>();
        for (Ad ad : (List<Ad>) ads) {

            for (String tag : (List<String>) ad.getPlacementTags()) {
                // INTERSTITIAL_PORTRAIT with tag home gives the key INTERSTITIAL_PORTRAIT-home.
                // getQueueWithTags must be called with this combined key. An ad with several tags
                // lands in several lists.
                String key = String.format("%s-%s", creativeType.name(), tag);

                if (adsByTag.containsKey(key)) {
                    adsByTag.get(key).add(ad);
                } else {
                    List<Ad> initialAds = new ArrayList<>();
                    initialAds.add(ad);
                    adsByTag.put(key, initialAds);
                }
            }
        }

        // Each key gets a new tag queue that replaces any queue already stored under that key and
        // queues its own fill. Keys absent from this batch keep their old queues.
        for (String tag : adsByTag.keySet()) {

            AdTagQueue newTagQueue = new AdTagQueue(creativeType, tag);
            newTagQueue.updateAds(context, config, adsByTag.get(tag), statsManager, adSettings);
            queuesByTag.put(tag, newTagQueue);
        }
    }

    public AdQueue getQueueWithTags(String tag) {

        return queuesByTag.get(tag);
    }

    public AdQueue getQueue(CreativeType type) {

        return queuesByType.get(type);
    }
}
