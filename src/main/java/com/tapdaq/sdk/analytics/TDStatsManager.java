/*
 * Tracks per-creative impression counts inside a frequency-cap window and queues analytics records
 * for sending. The window's expiration is loaded from storage in the constructor and renewed when
 * a count is read after it has passed. Renewing the window clears both the in-memory counts and
 * their stored "ImpressionCounter;<id>" entries. Counts are loaded lazily into a map and written
 * through to storage on every increment. sendStats persists each record in the shared unsent store
 * before queuing a task that sends the whole backlog.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.model.AnalyticsData;
import com.tapdaq.sdk.helpers.TDDate;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.tasks.TDTaskManager;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TDStatsManager {

    private final String appId;
    private final String clientKey;
    /**
     * Starts as the current time, then the constructor overwrites it with the stored expiration.
     */
    private Date frequencyCapExpiration = new Date();
    /**
     * Maps creative ID to an Integer count; it is loaded from storage on first use and mirrored
     * there on each change.
     */
    private ConcurrentHashMap impressionCounts;
    private UnsentAnalyticsStore unsentStore;

    private static final String SP_FREQUENCY_CAP_EXPIRATION = "frequencyCapExpiration";

    public TDStatsManager(Context context, String appID, String clientKey) {
        this.appId = appID;
        this.clientKey = clientKey;
        Storage sp = new Storage(context);
        frequencyCapExpiration.setTime(sp.getLong(SP_FREQUENCY_CAP_EXPIRATION));
        // Writes back the value just read, so the expiration key exists in storage after
        // construction.
        Storage storage = new Storage(context);
        storage.putLong(SP_FREQUENCY_CAP_EXPIRATION, frequencyCapExpiration.getTime());
    }

    /**
     * Created lazily and then reused, so every send task from this manager works on the same
     * queue.
     */
    private UnsentAnalyticsStore getUnsentStore() {
        if (unsentStore == null) {
            unsentStore = new UnsentAnalyticsStore();
        }
        return unsentStore;
    }

    /**
     * The record is saved before the task is queued, so it survives a failed send or a process
     * exit and is retried by a later task.
     */
    public void sendStats(final AnalyticsData data, Context context) {
        getUnsentStore().addUnsent(data, context);
        final AnalyticsSendTask task = new AnalyticsSendTask(context, getUnsentStore(), appId, clientKey);
        TDTaskManager.getInstance().executeInQueue(task);
    }

    /**
     * A null ID returns 0 without checking the window. Otherwise the window is renewed first if it
     * has expired, so counts from an expired window are never returned.
     */
    public int getNumberOfImpressionsSinceLastExpiry(Context context, TapdaqConfig config, String idForImpressionCount) {
        if (idForImpressionCount == null) {
            return 0;
        }
        resetFrequencyCapIfExpired(context, config);

        if (!getImpressionCounts(context).containsKey(idForImpressionCount)) {
            return 0;

        } else {
            return (int) getImpressionCounts(context).get(idForImpressionCount);
        }

    }

    private void resetFrequencyCapIfExpired(Context context, TapdaqConfig config) {
        Date now = new Date();
        // Strictly after: when the current time equals the expiration, the window is still treated
        // as open.
        if (now.compareTo(frequencyCapExpiration) > 0) {
            TLog.info("Resetting frequency cap.");
            // The new window is measured from the current time, not from the old expiration.
            startNewFrequencyCapWindow(context, config);
            getImpressionCounts(context).clear();
            clearImpressionCounterSharedPreferences(context);
        }
    }

    /**
     * Ad settings track and save the display before the count is incremented; the ad must have a
     * creative, because its ID keys the count.
     */
    public void updateImpressionCounter(Ad adToBeDisplayed, Context context, AdSettings adSettings) {
        adSettings.trackNewDisplay(adToBeDisplayed);
        adSettings.saveUpdatedAdSettings(context);
        incrementImpressionCounter(context, adToBeDisplayed.getCreative().getCreativeId());
    }

    /**
     * An absent ID starts at 1, and a stored count of 2 becomes 3; the new value is written to
     * storage immediately.
     */
    private void incrementImpressionCounter(Context context, String id) {
        int count;
        if (!getImpressionCounts(context).containsKey(id)) {
            count = 1;
            getImpressionCounts(context).put(id, 1);
        }else{
            count = (int) getImpressionCounts(context).get(id) + 1;
            getImpressionCounts(context).put(id, count);
        }
        updateImpressionCounterSharedPreferences(id, count, context);
    }

    ConcurrentHashMap getImpressionCounts(Context context) {
        if (impressionCounts == null) {
            this.impressionCounts = loadImpressionCounterMapFromSharedPreferences(context);
        }
        return impressionCounts;
    }

    public ConcurrentHashMap loadImpressionCounterMapFromSharedPreferences(Context context) {
        Storage storage = new Storage(context);
        Map<String,?> sharedPreferenceKeys = storage.getAll();

        ConcurrentHashMap impressionCountMap = new ConcurrentHashMap();

        for(String key: sharedPreferenceKeys.keySet()){
            if(key.contains("ImpressionCounter")){
                // Key "ImpressionCounter;abc" yields ID "abc", the part after the first ';'; any
                // stored key containing the marker is treated as a counter.
                impressionCountMap.put(key.split(";")[1], (int)sharedPreferenceKeys.get(key));
            }

        }

        return impressionCountMap;
    }

    /**
     * Uses the same substring test as loading, so every key that loading would read is removed
     * here.
     */
    public void clearImpressionCounterSharedPreferences(Context context){
        Storage storage = new Storage(context);
        Map<String,?> sharedPreferenceKeys = storage.getAll();

        for(String key: sharedPreferenceKeys.keySet()){
            if(key.contains("ImpressionCounter")){
                storage.remove(key);
            }

        }

    }

    public void updateImpressionCounterSharedPreferences(String id, int count, Context context) {
        Storage storage = new Storage(context);
        storage.putInt("ImpressionCounter;" + id, count);

    }

    public void setFrequencyCapExpiration(Date frequencyCapExpiration) {
        this.frequencyCapExpiration = frequencyCapExpiration;
    }

    private void startNewFrequencyCapWindow(Context context, TapdaqConfig config){
        Storage sharedPreferences = new Storage(context);
        Date now = new Date();

        int frequencyCapDurationInDays = config.getFrequencyCapDurationInDays();
        // The expiration is the current time plus the configured number of days, converted to
        // milliseconds by TDDate.
        long expirationDate = now.getTime() + TDDate.getDaysInMilliseconds(frequencyCapDurationInDays);

        setFrequencyCapExpiration(new Date(expirationDate));

        // Persisted so that the next constructor call restores this window after a restart.
        sharedPreferences.putLong(SP_FREQUENCY_CAP_EXPIRATION, expirationDate);
    }
}
