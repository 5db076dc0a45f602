/*
 * A Runnable that tries to send the whole backlog of unsent analytics records on each run, not
 * just the newest one. It reads the queue from the shared UnsentAnalyticsStore and sends clicks
 * and impressions through its own service instance. It then removes only the records that
 * succeeded and persists what is left. Failed records stay stored, so a later run retries them.
 */
package com.tapdaq.sdk.analytics;

import android.content.Context;

import com.tapdaq.sdk.analytics.model.AnalyticsData;
import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;
import com.tapdaq.sdk.helpers.TLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AnalyticsSendTask implements Runnable {

    private final TapdaqAnalyticsService analyticsService;
    private final UnsentAnalyticsStore unsentStore;
    private final Context context;

    /**
     * A new service instance is created for each task, so tasks share no connection state.
     */
    AnalyticsSendTask(Context context, UnsentAnalyticsStore unsentStore, String appID, String clientKey) {
        this.unsentStore = unsentStore;
        this.context = context;
        this.analyticsService = new TapdaqAnalyticsServiceImpl(context, appID, clientKey);
    }

    @Override
    public void run() {
        // Successes are collected and removed in one call after the loop, so the store is re-saved
        // once per run rather than once per record.
        List sentList = new ArrayList();
        Iterator<AnalyticsData> iterator = unsentStore.getUnsentQueue(context).iterator();

        while (iterator.hasNext()) {
            AnalyticsData data = iterator.next();
            boolean success;
            if (data instanceof ClickData) {
                success = analyticsService.click(context, (ClickData) data);
            } else if (data instanceof ImpressionData) {
                success = analyticsService.sendImpression(context, (ImpressionData) data);
            } else {
                TLog.warning("Something really weird is going on with analytics...");
                success = false;
            }

            if (success) {
                TLog.info(String.format("Successfully sent %s for creativeId=%s", data.getClass().getCanonicalName(), data.getCreativeId()));
                sentList.add(data);
            } else {
                TLog.info(String.format("Failed to send %s for creativeId=%s. Will retry later.", data.getClass().getCanonicalName(), data.getCreativeId()));
            }
        }
        // Anything added to the store while this run was iterating is not in sentList, so it stays
        // queued.
        unsentStore.removeSent(sentList, context);
    }
}
