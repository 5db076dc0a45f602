/*
 * Keeps one display counter per tracked ad for frequency capping, keyed by Ad.buildTrackingKey, in
 * a concurrent map that is loaded from storage at construction. trackNewDisplay counts a display
 * and queues its key. saveUpdatedAdSettings later drains that queue and writes each queued tracker
 * back as "cap;days;count;expiryMillis" under a prefixed storage key. hasReachedFrequencyCap first
 * requires a saved storage entry for the key and only then asks the in-memory tracker, so displays
 * count toward the cap only once they have been saved.
 */
package com.tapdaq.sdk.ads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.DisplayTracker;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdSettings {

    private final Map displayTrackers;
    /**
     * Keys tracked but not yet written to storage. A key is added once per display, so it can
     * appear several times.
     */
    private final List pendingIds;

    public AdSettings(Context context) {
        displayTrackers = loadDisplayTrackers(context);
        pendingIds = new ArrayList();
    }

    private Map loadDisplayTrackers(Context context) {
        Storage storage = new Storage(context);
        Map result = new ConcurrentHashMap();
        Set keys = storage.getAll().keySet();
        Date now = new Date();
        for (String key : (Set<String>) keys) {
            // Only prefixed entries hold counter data. All other storage keys are ignored.
            if (!key.startsWith("subscriptionFrequencyCapData")) {
                continue;
            }

            String rawData = storage.getString(key);
            String[] components = rawData.split(";");
            // An entry needs at least four fields. Shorter entries are skipped but left in
            // storage.
            if (components.length <= 3) {
                continue;
            }

            // The fourth field is the expiry time in epoch milliseconds. An expired entry is
            // deleted from storage and not loaded, so counting for that key starts over on its
            // next display.
            Date expirationCapping = new Date(Long.valueOf(components[3]));
            if (now.after(expirationCapping)) {
                storage.remove(key);
                continue;
            }

            // Removing the prefix gives back the tracking key that trackNewDisplay used.
            String id = key.replace("subscriptionFrequencyCapData", "");
            DisplayTracker tracker = new DisplayTracker(Integer.valueOf(components[0]),
                    Integer.valueOf(components[1]),
                    Integer.valueOf(components[2]),
                    expirationCapping);
            result.put(id, tracker);
        }
        return result;
    }

    public void trackNewDisplay(Ad ad) {
        if (!ad.isTrackingDisplays()) {
            return;
        }
        String id = ad.buildTrackingKey();
        DisplayTracker tracker;
        // The first display of a key creates a tracker from the ad's cap and duration. Later
        // displays reuse it.
        if (!displayTrackers.containsKey(id)) {
            tracker = new DisplayTracker(ad.getFrequencyCap(), ad.getFrequencyCapDurationInDays());
            displayTrackers.put(id, tracker);
        } else {
            tracker = (DisplayTracker) displayTrackers.get(id);
        }
        tracker.addDisplayAndUpdate(ad);
        pendingIds.add(id);
    }

    public List extractIdsForUpdate() {
        // The queue is copied before it is cleared, so the caller gets a snapshot and later
        // displays start a fresh queue.
        List result = new ArrayList(pendingIds);
        pendingIds.clear();
        return result;
    }

    @Nullable
    public DisplayTracker getDisplayTracker(String id) {
        return displayTrackers.containsKey(id) ? ((DisplayTracker) displayTrackers.get(id)) : null;
    }

    /**
     * Returns false when tracking is off or storage holds no entry saved for the tracking key.
     * Otherwise the in-memory tracker decides.
     */
    public boolean hasReachedFrequencyCap(Context context, Ad ad) {
        StorageBase storage = new Storage(context);
        if (!ad.isTrackingDisplays() || !storage.contains("subscriptionFrequencyCapData" + ad.buildTrackingKey())) {
            return false;
        }

        DisplayTracker tracker = (DisplayTracker) displayTrackers.get(ad.buildTrackingKey());
        if (!tracker.isAllowedToDisplay()) {
            return true;
        } else {
            return false;
        }
    }

    public void saveUpdatedAdSettings(Context context) {
        StorageBase storage = new Storage(context);
        // Draining the queue means a later call writes only the keys tracked since this one. A key
        // queued twice is written twice with the same current state.
        for (String id : (List<String>) extractIdsForUpdate()) {
            DisplayTracker tracker = getDisplayTracker(id);
            storage.putString("subscriptionFrequencyCapData" + id, serializeTracker(tracker));
        }
    }

    /**
     * Field order must match the parsing in loadDisplayTrackers. Cap 5, 7 days and count 2 give
     * "5;7;2;" followed by the expiry in milliseconds.
     */
    private String serializeTracker(DisplayTracker tracker) {
        return tracker.getDisplayCap()
                + ";" + tracker.getDurationInDays()
                + ";" + tracker.getDisplayCount()
                + ";" + tracker.getExpirationOfCapping().getTime();
    }
}
