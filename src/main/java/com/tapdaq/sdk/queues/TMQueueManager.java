/*
 * Keeps a map from "TYPE-tag" keys to TMAdQueue objects. requestQueues fetches each queue id's
 * JSON on the task manager's thread and passes its adverts to addAds, which groups them under
 * every placement tag they name and replaces the matching queues. getQueue and getPlacements read
 * the map from any thread; until a fetch finishes, the map is empty, so readers get null or an
 * empty list.
 */
package com.tapdaq.sdk.queues;

import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.adapters.tapdaq.model.TMQueueID;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TapdaqSharedPreferencesKeys;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.tasks.TDTaskManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queues of the SDK's own ads in the 4.x line, fed by the launch's queue ids. Like the 2.x
 * TDQueueManager it keys one queue per creative type and placement tag as "<TYPE>-<tag>".
 */
public class TMQueueManager {

    /**
     * A ConcurrentHashMap lets the fetch thread write while other threads read, without extra
     * locking.
     */
    private final Map<String, TMAdQueue> mQueues = new ConcurrentHashMap<>();

    /**
     * Fetches each queue from the ad server (the 2.x queue request) on the task manager's thread. A
     * tag's queue is replaced by the adverts of the last fetch that names it.
     */
    public void requestQueues(final Context context, final List<TMQueueID> queueIds) {
        // The fetches run one after another inside a single task, so queues fill in the order of
        // the id list.
        TDTaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Storage storage = new Storage(context);
                // The same "appId:clientKey" pair the launch headers use is built here and handed
                // to the fetcher.
                String key = storage.getString(TapdaqSharedPreferencesKeys.APPLICATION_ID) + ":" + storage.getString(TapdaqSharedPreferencesKeys.CLIENT_KEY);
                for (TMQueueID queueId : queueIds) {
                    // A fresh fetcher for each id; a null result means that queue is skipped.
                    JSONObject queue = new AdQueueFetcher().requestQueue(context, key, queueId.getQueueId());
                    try {
                        // A queue without an adverts array is skipped, which leaves any existing
                        // queues for its tags untouched.
                        if (queue != null && queue.has("adverts")) {
                            addAds(CreativeType.toEnum(queueId.getCreativeType()), queue.getJSONArray("adverts"));
                        }
                    } catch (JSONException e) {
                        // A queue that cannot be read is logged, and the loop goes on with the
                        // next id.
                        TLog.error("Could not read the queue " + queueId.getQueueId(), e);
                    }
                }
            }
        });
    }

    private void addAds(CreativeType type, JSONArray adverts) throws JSONException {
        // Grouping first and replacing afterwards means each key gets all of this batch's adverts
        // at once, never a half-built queue.
        Map<String, List<TMAd>> adsByKey = new HashMap<>();
        for (int i = 0; i < adverts.length(); i++) {
            // Each advert is turned back into a string for Gson, because the array holds org.json
            // objects.
            TMAd ad = new Gson().fromJson(adverts.getJSONObject(i).toString(), TMAd.class);
            // An advert named by several tags is added to each of their lists, so it can appear in
            // several queues.
            for (String tag : ad.getPlacementTags()) {
                // E.g. a type named X and the tag "home" give the key "X-home".
                String key = type.name() + "-" + tag;
                if (!adsByKey.containsKey(key)) {
                    adsByKey.put(key, new ArrayList<TMAd>());
                }
                adsByKey.get(key).add(ad);
            }
        }
        // Only keys seen in this batch are replaced; queues of other tags stay as they were, and a
        // tag none of whose adverts came back keeps its old queue.
        for (Map.Entry<String, List<TMAd>> entry : adsByKey.entrySet()) {
            mQueues.put(entry.getKey(), new TMAdQueue(entry.getValue()));
        }
    }

    /**
     * Null until a fetched queue had an advert for the tag and type.
     */
    public TMAdQueue getQueue(String tag, String creativeTypeName) {
        // The arguments come tag first, but the key is built type first.
        return mQueues.get(creativeTypeName + "-" + tag);
    }

    /**
     * The tags that have a queue of the creative type.
     */
    public List<String> getPlacements(CreativeType creativeType) {
        List<String> tags = new ArrayList<>();
        // Scans every key, so the cost grows with the number of queues.
        for (String key : mQueues.keySet()) {
            if (key.startsWith(creativeType.name() + "-")) {
                // The type name and the dash are cut off, e.g. "X-home" gives "home"; a tag that
                // contains a dash itself stays whole, since only the prefix is removed.
                tags.add(key.substring(creativeType.name().length() + 1));
            }
        }
        return tags;
    }
}
