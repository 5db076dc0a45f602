/*
 * Records device facts in Storage on each run: the advertising id, the limit-tracking flag, the
 * first boot time and how long the id lookup took. It then starts whichever setup its constructor
 * prepared. The 4.x constructor leaves queueManager null and the 2.x one leaves mMediationService
 * null, so each run takes exactly one of the two branches.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.analytics.TapdaqAnalyticsService;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.queues.TDQueueManager;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.Storage;

import java.util.Date;
import java.util.List;

/**
 * The init of both lines: the 4.x constructor launches the mediation, the 2.x one starts the
 * queues and the analytics; both store the device's advertising id first.
 */
public class TDInitTask implements Runnable {
    /**
     * Both constructors set this, so Storage can always be built from it; the 4.x path passes the
     * activity here.
     */
    private Context mContext;
    private Activity mActivity;
    private TMService mMediationService;
    private TMQueueManager mQueueManager;
    private List<TapdaqPlacement> mPlacements;

    // 2.x
    private TDStatsManager statsManager;
    /**
     * This is the 2.x queue manager and is separate from mQueueManager, which only the 4.x
     * constructor sets.
     */
    private TDQueueManager queueManager;
    private TapdaqConfig config;
    private TapdaqAnalyticsService analyticsService;
    private AdSettings adSettings;

    public TDInitTask(Activity activity, TMService mediationService, TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        mContext = activity;
        mActivity = activity;
        mMediationService = mediationService;
        mQueueManager = queueManager;
        mPlacements = placements;
    }

    public TDInitTask(Context ctx,
                      TDStatsManager statsManager,
                      TDQueueManager queueManager,
                      TapdaqConfig config,
                      TapdaqAnalyticsService analyticsService,
                      AdSettings adSettings) {
        this.mContext = ctx;
        this.statsManager = statsManager;
        this.queueManager = queueManager;
        this.config = config;
        this.analyticsService = analyticsService;
        this.adSettings = adSettings;
    }

    @Override
    public void run() {
        Storage storage = new Storage(mContext);

        // reset the retry launch request
        storage.putBoolean("RETRY_LAUNCH_REQUEST", false);

        //get advertisement id and time how long it takes
        long adStartTime = new Date().getTime();
        // The measured span covers this lookup, the limit-tracking lookup and both puts, because
        // adEndTime is read only after them.
        String ads_id = TDDeviceInfo.retrieveAdvertisementId(mContext);
        boolean limitTracking = TDDeviceInfo.retrieveLimitAdTracking(mContext);
        storage.putString("AdvertisementID", ads_id);
        storage.putBoolean("Limit_Ad_Tracking", limitTracking);

        long adEndTime = new Date().getTime();
        // This is read separately from adEndTime and is used only to seed the first boot time.
        long currentTime = new Date().getTime();
        // A stored 0 is taken to mean no time has been recorded yet, so the first run's time is
        // kept and later runs leave it unchanged.
        if (storage.getLong("FIRST_BOOT_TIME") == 0) {
            storage.putLong("FIRST_BOOT_TIME", currentTime);
        }

        // For example, a start of 1000 ms and an end of 1350 ms store 350; the cast to int keeps
        // durations well within range.
        storage.putInt("AD_ID_RETREIVAL_LENGTH", (int) (adEndTime - adStartTime));

        // This is non-null only after the 2.x constructor, which also supplies the
        // analyticsService and context used below.
        if (queueManager != null) {
            queueManager.initiateQueues(mContext, config, statsManager, adSettings);
            analyticsService.bootUp(mContext);
            TLog.debug("INIT TASK Complete");
        }

        // This is non-null only after the 4.x constructor, which is also the only one that sets
        // mActivity for the launch request.
        if (mMediationService != null) {
            //launch server request
            TMServiceClient requester = new TMServiceClient();
            requester.launch(mActivity, mMediationService, mQueueManager, mPlacements);

            TLog.info("Initialised Tapdaq Version: android-sdk_4.10.0");
        }
    }
}
