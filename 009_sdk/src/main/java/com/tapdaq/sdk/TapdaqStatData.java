/*
 * Keeps unsent impression and click records in an in-memory concurrent queue mirrored to
 * SharedPreferences. getUnsentStats loads the queue lazily from the two stored strings on first
 * use. addUnsentStat and removeUnsentStats call it first so the queue exists, then rewrite both
 * stored strings from the whole queue. Each record is stored as
 * creativeId;targetingId;creativeType, with records joined by ':'.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TapdaqStatData {

    /**
     * Null until getUnsentStats first runs; addData and dataToString rely on that call having
     * happened.
     */
    private ConcurrentLinkedQueue<AnalyticsData> unsentStats;
    private TapdaqHelper helper;

    public TapdaqStatData() {
        helper = new TapdaqHelper();
    }

    ConcurrentLinkedQueue<AnalyticsData> getUnsentStats(Context context) {
        if (unsentStats == null) {
            unsentStats = new ConcurrentLinkedQueue<>();

            SharedPreferences sharedPreferences = helper.getSharedPreferences(context);

            // Impressions load before clicks, so after a reload all impressions precede clicks in
            // the queue whatever their original order.
            addData(sharedPreferences.getString(
                            TapdaqSharedPreferencesKeys.UNSENT_IMPRESSION_DATA, null),
                    AnalyticsType.IMPRESSION);

            addData(sharedPreferences.getString(
                            TapdaqSharedPreferencesKeys.UNSENT_CLICK_DATA,
                            null),
                    AnalyticsType.CLICK);

        }
        return unsentStats;
    }

    void addUnsentStat(AnalyticsData analyticsData, Context context) {
        getUnsentStats(context);
        unsentStats.add(analyticsData);
        updateSharedPreferences(context);
    }

    void removeUnsentStats(List<AnalyticsData> analyticsData, Context context) {
        getUnsentStats(context);
        // Removes every queued element equal to one in the list, as judged by the records' equals
        // method.
        unsentStats.removeAll(analyticsData);
        updateSharedPreferences(context);
    }

    /**
     * Each record needs at least three ';'-separated fields with a CreativeType constant name
     * third. Otherwise an index or valueOf exception propagates out of getUnsentStats and stops
     * the load. Null or empty input adds nothing.
     */
    private void addData(String unsentStatsString, TapdaqStatData.AnalyticsType analyticsType) {
        if (unsentStatsString == null || unsentStatsString.isEmpty()) {
            return;
        }

        for (String dataString : unsentStatsString.split(
                TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER)) {
            String[] dataArray = dataString.split(
                    TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER);
            if (analyticsType == AnalyticsType.IMPRESSION) {
                unsentStats.add(new ImpressionData(dataArray[0], dataArray[1], CreativeType.valueOf(dataArray[2])));
            } else if (analyticsType == AnalyticsType.CLICK) {
                unsentStats.add(new ClickData(dataArray[0], dataArray[1], CreativeType.valueOf(dataArray[2])));
            } else {
                Log.e("TAPDAQ", "Something weird is going on... I don't recognize the analytics type.");
            }
        }
    }

    private String dataToString(AnalyticsType analyticsType) {
        StringBuilder dataString = new StringBuilder();
        for (AnalyticsData unsentStat : unsentStats) {
            // Compares exact runtime classes, so only records whose class is exactly ClickData or
            // ImpressionData are written under the matching key.
            if (analyticsType.getAnalyticsClass() == unsentStat.getClass()) {
                dataString.append(unsentStat.getCreativeId())
                        .append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER)
                        .append(unsentStat.getTargetingId())
                        .append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER)
                        .append(unsentStat.getCreativeType())
                        .append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER);
            }
        }
        // Drops the ':' left after the last record; with no matching records the empty string is
        // stored, which addData skips on load.
        if (dataString.length() != 0) {
            dataString.deleteCharAt(dataString.lastIndexOf(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER));
        }

        return dataString.toString();
    }

    private void updateSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = helper.getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(
                TapdaqSharedPreferencesKeys.UNSENT_CLICK_DATA,
                dataToString(AnalyticsType.CLICK)
                );
        editor.putString(
                TapdaqSharedPreferencesKeys.UNSENT_IMPRESSION_DATA,
                dataToString(AnalyticsType.IMPRESSION)
                );
        // Both keys go in one editor, so they are saved together; apply writes to disk in the
        // background.
        editor.apply();
    }

    /**
     * Links each stored key's type to its record class, which dataToString uses to split the one
     * queue into two strings.
     */
    private enum AnalyticsType {
        CLICK(ClickData.class),
        IMPRESSION(ImpressionData.class);

        AnalyticsType(Class analyticsClass) {
            this.analyticsClass = analyticsClass;
        }

        private Class analyticsClass;

        Class getAnalyticsClass() {
            return analyticsClass;
        }
    }

}
