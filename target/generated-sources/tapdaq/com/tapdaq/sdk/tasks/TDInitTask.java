package com.tapdaq.sdk.tasks;

import android.content.Context;

import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.analytics.TapdaqAnalyticsService;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.queues.TDQueueManager;
import com.tapdaq.sdk.storage.Storage;

/**
 * Startup work packaged as a Runnable, so fetching the advertising id and starting services run on
 * whatever thread executes it.
 */
public class TDInitTask implements Runnable {

    private Context context;
    private TDStatsManager statsManager;
    private TDQueueManager queueManager;
    private TapdaqConfig config;
    private TapdaqAnalyticsService analyticsService;
    private AdSettings adSettings;

    public TDInitTask(Context ctx,
                      TDStatsManager statsManager,
                      TDQueueManager queueManager,
                      TapdaqConfig config,
                      TapdaqAnalyticsService analyticsService,
                      AdSettings adSettings) {
        this.context = ctx;
        this.statsManager = statsManager;
        this.queueManager = queueManager;
        this.config = config;
        this.analyticsService = analyticsService;
        this.adSettings = adSettings;
    }

    @Override
    public void run() {
        // Fetch advertising id
        String adId = TDDeviceInfo.retrieveAdvertisementId(context);
        // The advertising id is saved before queues and analytics start, so it is already stored
        // when they run.
        Storage storage = new Storage(context);
        storage.putString("AdvertisementID", adId);

        // Init task
        queueManager.initiateQueues(context, config, statsManager, adSettings);
        analyticsService.bootUp(context);
        TLog.debug("INIT TASK Complete");
    }
}
