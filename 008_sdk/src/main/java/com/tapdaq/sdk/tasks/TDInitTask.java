/*
 * Prepares stored launch state and then starts the launch request. It clears the retry flag, saves
 * the advertising id and limit-tracking setting to Storage, records the first boot time once, and
 * stores how long the id lookup took. It then passes the activity, service, queue manager and
 * placements to TMServiceClient.launch.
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

public class TDInitTask implements Runnable
{
    private Activity mActivity;
    private TMService mMediationService;
    private TMQueueManager mQueueManager;
    private List<TapdaqPlacement> mPlacements;

    public TDInitTask(Activity activity, TMService mediationService, TMQueueManager queueManager, List<TapdaqPlacement> placements) {
        mActivity = activity;
        mMediationService = mediationService;
        mQueueManager = queueManager;
        mPlacements = placements;
    }

    @Override
    public void run()
    {
        Storage storage = Storage.getInstance(mActivity);
        // Reset at the start of every run, before the launch request is sent.
        storage.putBoolean("RETRY_LAUNCH_REQUEST", false);

        // The measured span also covers the two storage writes; for example, a start of 1000 and
        // an end of 1250 store 250.
        long adIdStartTime = new Date().getTime();
        String ad_id = TDDeviceInfo.retrieveAdvertisementId(mActivity);
        boolean limit_tracking = TDDeviceInfo.retrieveLimitAdTracking(mActivity);
        storage.putString("AdvertisementID", ad_id);
        storage.putBoolean("Limit_Ad_Tracking", limit_tracking);
        long adIdEndtime = new Date().getTime();

        long now = new Date().getTime();

        // A stored 0 means no first boot has been recorded, so the time is written only once and
        // later runs keep it.
        if (storage.getLong("FIRST_BOOT_TIME") == 0L)
        {
            storage.putLong("FIRST_BOOT_TIME", now);
        }

        // Time in milliseconds spent retrieving the advertising id
        storage.putInt("AD_ID_RETREIVAL_LENGTH", (int)(adIdEndtime - adIdStartTime));

        TMServiceClient requester = new TMServiceClient();
        requester.launch(mActivity, mMediationService, mQueueManager, mPlacements);
        TLog.info("Initialised Tapdaq Version: android-sdk_5.6.1");
    }
}
