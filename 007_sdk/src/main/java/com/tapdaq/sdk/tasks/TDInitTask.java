/*
 * Prepares stored device state and then starts a launch request, meant to run off the caller's
 * thread as a Runnable. It clears a retry flag, looks up the advertising ID and limit-tracking
 * setting, saves them and how long that took, and records a first boot time once. It then passes
 * the constructor's activity, service, queue manager and placements to a new service client's
 * launch call.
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

    private TMService mMediationService;
    private TMQueueManager mQueueManager;
    private Activity mActivity;
    private List<TapdaqPlacement> mPlacements;

    public TDInitTask (Activity activity, TMService mediationService, TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        mActivity = activity;
        mMediationService = mediationService;
        mQueueManager = queueManager;
        mPlacements = placements;
    }
    @Override
    public void run() {

        Storage storage = new Storage(mActivity);
        storage.putBoolean ("RETRY_LAUNCH_REQUEST", false);

        // The timing covers both lookups and both writes, so the stored length is more than the ID
        // fetch alone.
        final long adIdStartTime = new Date().getTime();
        String ad_id = TDDeviceInfo.retrieveAdvertisementId(mActivity);
        boolean limit_tracking = TDDeviceInfo.retrieveLimitAdTracking(mActivity);
        storage.putString ("AdvertisementID", ad_id);
        storage.putBoolean ("Limit_Ad_Tracking", limit_tracking);
        final long adIdEndtime = new Date().getTime();


        final long now = new Date().getTime();
        // A stored value of zero counts as unset, so only the first run writes this and later runs
        // keep it.
        if (storage.getLong("FIRST_BOOT_TIME") == 0L) {
            storage.putLong ("FIRST_BOOT_TIME", now);
        }

        // Milliseconds narrowed to int; for example, a start of 1000 and an end of 1250 store 250.
        storage.putInt("AD_ID_RETREIVAL_LENGTH", (int) (adIdEndtime - adIdStartTime));

        TMServiceClient requester = new TMServiceClient();
        requester.launch(mActivity, mMediationService, mQueueManager, mPlacements);

        TLog.info ("Initialised Tapdaq Version: android-sdk_5.2.0");
    }
}
