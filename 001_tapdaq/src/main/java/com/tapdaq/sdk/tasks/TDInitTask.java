/*
 * Runs an SDK start-up step: it looks up the advertising ID on the calling thread unless ad
 * tracking is limited, then moves to the activity's UI thread to send a launch request for the
 * given placements and hands the reply to a response handler.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.TapdaqPlacement;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.network.LaunchResponseHandler;
import com.tapdaq.sdk.network.TMServiceClient;

import java.util.List;

public class TDInitTask implements Runnable {

    private Activity mActivity;
    private List<TapdaqPlacement> mPlacements;
    private TMService mMediationService;

    public TDInitTask(Activity activity, TMService mediationService, List<TapdaqPlacement> placements) {
        this.mActivity = activity;
        this.mMediationService = mediationService;
        this.mPlacements = placements;
    }

    public void run() {
        if(!TDDeviceInfo.getLimitAdTracking(mActivity))
            TDDeviceInfo.getAdvertisementId(mActivity);

        // With a null activity, no launch request is sent.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TMServiceClient requester = new TMServiceClient();
                    // The handler receives the same activity and mediation service given to the
                    // constructor.
                    requester.launch(mActivity, mPlacements, new LaunchResponseHandler(mActivity, mMediationService));
                    TLog.info("Initialising Tapdaq Version: android-sdk_6.4.0");
                }
            });
        }
    }
}
