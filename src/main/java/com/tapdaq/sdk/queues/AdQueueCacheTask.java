/*
 * Defers a refill of an AdQueue. The queue and the four arguments that fillCache needs are
 * captured when the task is built, and run passes them through unchanged. AdQueue builds one after
 * replacing its ads and after each display fetch, then hands it to the task manager's queue.
 */
package com.tapdaq.sdk.queues;

import android.content.Context;

import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.helpers.TLog;

/**
 * Dedicated task that fills the queue of ready {@link Ad}s
 * and notifies the {@link Tapdaq} callback methods.
 */
class AdQueueCacheTask implements Runnable {

    private Context context;
    private TapdaqConfig config;
    private TDStatsManager statsManager;
    private AdSettings adSettings;
    final AdQueue queue;

    public AdQueueCacheTask(AdQueue adQueue,
                            Context context,
                            TapdaqConfig config,
                            TDStatsManager statsManager,
                            AdSettings adSettings) {

        this.queue = adQueue;
        this.context = context;
        this.config = config;
        this.statsManager = statsManager;
        this.adSettings = adSettings;
    }

    @Override
    public void run() {
        TLog.debug("Start CacheRunnable");
        // Each run first retries ads whose caching failed, then caches further ads until the ready
        // ads reach the configured maximum.
        queue.fillCache(context, config, statsManager, adSettings);
    }
}
