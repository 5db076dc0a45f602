/*
 * A Runnable that picks between a service's rewarded and plain video show calls by a flag fixed at
 * construction, and passes the activity, placement and listener through.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

/**
 * Shows a video, or a rewarded video when rewarded is true.
 */
public class TMShowVideoTask implements Runnable {

    private final Activity mActivity;
    private final ServiceBase mService;
    private final String mPlacement;
    private final boolean mRewarded;
    private final TMAdListenerBase mListener;

    public TMShowVideoTask(Activity activity, ServiceBase service, String placement, boolean rewarded, TMAdListenerBase listener) {
        mActivity = activity;
        mService = service;
        mPlacement = placement;
        mRewarded = rewarded;
        mListener = listener;
    }

    @Override
    public void run() {
        // The rewarded path calls showVideoReward, not showRewardedVideo; the listener is passed
        // as a TMAdListenerBase either way.
        if (mRewarded) {
            mService.showVideoReward(mActivity, mPlacement, mListener);
        } else {
            mService.showVideo(mActivity, mPlacement, mListener);
        }
    }
}
