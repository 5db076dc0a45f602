/*
 * Runnable that records device advertising details in Storage and then starts the mediation launch
 * request. A run clears the retry flag, fetches and saves the advertising id and limit-ad-tracking
 * setting, stores the first boot time once, saves how long the lookup took, and finally hands the
 * constructor's activity, service, queue manager and placements to TMServiceClient.launch.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.Storage;

import java.util.Date;
import java.util.List;

public class TDInitTask implements Runnable {

    private Activity mActivity;
    private TMService mMediationService;
    private TMQueueManager mQueueManager;

    private List<TapdaqPlacement> mPlacements;


    public TDInitTask(   Activity activity,
                            TMService mediationService, TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        mActivity = activity;
        mMediationService = mediationService;
        mQueueManager = queueManager;

        mPlacements = placements;
    }

    @Override
    public void run() {
        Storage storage = new Storage(mActivity);

        // Written as false at the start of every run, before any lookup or launch.
        storage.putBoolean("RETRY_LAUNCH_REQUEST", false);
        long adIdStartTime = new Date().getTime();

        String ad_id = TDDeviceInfo.retrieveAdvertisementId(mActivity);
        boolean limit_tracking = TDDeviceInfo.retrieveLimitAdTracking(mActivity);

        storage.putString("AdvertisementID", ad_id);
        storage.putBoolean("Limit_Ad_Tracking", limit_tracking);

        // The interval spans both lookups and both storage writes, not only the id fetch.
        long adIdEndtime = new Date().getTime();
        long now = new Date().getTime();

        // Set only while the stored value is 0, so later runs keep the first recorded time.
        if (storage.getLong("FIRST_BOOT_TIME") == 0) {
            storage.putLong("FIRST_BOOT_TIME", now);
        }
        
        // Time taken to look up the advertising id, in milliseconds
        storage.putInt("AD_ID_RETREIVAL_LENGTH", (int) (adIdEndtime - adIdStartTime));

        TMServiceClient requester = new TMServiceClient();
        // Runs after all storage writes, so the stored id and tracking flag are already saved.
        requester.launch(mActivity, mMediationService, mQueueManager, mPlacements);

        TLog.info("Initialised Tapdaq Version: android-sdk_3.5.0");
    }
}
