/*
 * Keeps unsent click and impression records in a thread-safe queue that is loaded lazily from two
 * stored strings, one per type. Every add or removal first makes sure the queue is loaded, so the
 * existing backlog is never overwritten, and then re-serializes the whole queue. Each record is
 * stored as appId;targetingId;subscriptionId;creativeId;creativeType, with records joined by ':'.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.analytics.model.AnalyticsData;
import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class UnsentAnalyticsStore {

    /**
     * Null until first access; use getUnsentQueue rather than the field, because it builds the
     * queue on demand.
     */
    private ConcurrentLinkedQueue unsentQueue;

    ConcurrentLinkedQueue getUnsentQueue(Context context) {
        if (unsentQueue == null) {
            unsentQueue = new ConcurrentLinkedQueue();
            Storage sp = new Storage(context);
            // Impressions load before clicks, so a restored queue is grouped by type rather than
            // kept in the order the records were added.
            loadUnsent(sp.getString("unsentImpressionData"), AnalyticsType.IMPRESSION);
            loadUnsent(sp.getString("unsentClickData"), AnalyticsType.CLICK);
        }
        return unsentQueue;
    }

    void addUnsent(AnalyticsData analyticsData, Context context) {
        // Loads the stored backlog first; otherwise the save below would replace it with only this
        // record.
        getUnsentQueue(context);
        unsentQueue.add(analyticsData);
        saveUnsent(context);
    }

    void removeSent(List sentData, Context context) {
        getUnsentQueue(context);
        // Removes by equals; the sent list holds the same instances the send task took from this
        // queue.
        unsentQueue.removeAll(sentData);
        saveUnsent(context);
    }

    /**
     * Example: "a;t;null;c1;X:a;t;s;c2;Y" gives two records, and the first has a null subscription
     * ID. A record with fewer than five fields is logged and skipped, and extra fields are
     * ignored. CreativeType.valueOf throws IllegalArgumentException for a name the enum does not
     * define.
     */
    private void loadUnsent(String data, AnalyticsType analyticsType) {
        if(data != null && !data.isEmpty()){
            String[] dataList = data.split(":");
            for (String unsent : dataList) {
                String[] unsentElements = unsent.split(";");
                if (unsentElements.length > 4) {
                    if (analyticsType == AnalyticsType.IMPRESSION) {
                        ImpressionData impressionData = new ImpressionData(
                                unsentElements[0], // Application ID
                                unsentElements[1], // Targeting ID
                                unsentElements[2].equals("null") ? null : unsentElements[2],    // Subscription ID
                                unsentElements[3], // Creative ID
                                CreativeType.valueOf(unsentElements[4])); // Creative Type
                        unsentQueue.add(impressionData);
                    } else if (analyticsType == AnalyticsType.CLICK) {
                        ClickData clickData = new ClickData(
                                unsentElements[0], // Application ID
                                unsentElements[1], // Targeting ID
                                unsentElements[2].equals("null") ? null : unsentElements[2],    // Subscription ID
                                unsentElements[3], // Creative ID
                                CreativeType.valueOf(unsentElements[4])); // Creative Type
                        unsentQueue.add(clickData);
                    } else {
                        TLog.error("Something weird is going on... I don't recognize the analytics type.");
                    }
                } else {
                    TLog.error("Data Array incomplete");
                }
            }
        }
    }

    private String serializeUnsent(AnalyticsType analyticsType) {
        StringBuilder sb = new StringBuilder();
        Iterator<AnalyticsData> iterator = unsentQueue.iterator();
        while (iterator.hasNext()) {
            AnalyticsData data = iterator.next();
            // Exact class comparison, so each stored string holds only its own type.
            if(analyticsType.getDataClass() != data.getClass()) {
                continue;
            }
            sb.append(data.getApplicationId());
            sb.append(";");
            sb.append(data.getTargetingId());
            sb.append(";");
            sb.append(data.getSubscriptionId());
            sb.append(";");
            sb.append(data.getCreativeId());
            sb.append(";");
            sb.append(data.getCreativeType());
            // Each record ends with ':'; the last one is removed below, for example "r1:r2:"
            // becomes "r1:r2".
            sb.append(":");
        }
        // An empty queue for this type leaves an empty string, which loadUnsent treats as no
        // records.
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.lastIndexOf(":"));
        }
        return sb.toString();
    }

    private void saveUnsent(Context context) {
        Storage sp = new Storage(context);
        // Both keys are rewritten on every save, so a type with nothing pending clears its stored
        // string.
        sp.putString("unsentClickData", serializeUnsent(AnalyticsType.CLICK));
        sp.putString("unsentImpressionData", serializeUnsent(AnalyticsType.IMPRESSION));
    }
}
