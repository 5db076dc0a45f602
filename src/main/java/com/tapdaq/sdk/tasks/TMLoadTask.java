/*
 * A Runnable that, when run, routes one load request to the service's fetch method for its type
 * number, passing the activity, placement and listener unchanged. Because it holds all its
 * arguments, it can be handed to any executor and run later.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

/**
 * Loads an ad of one type (1 interstitial, 2 video, 3 rewarded video) from a network service.
 */
public class TMLoadTask implements Runnable {

    private final Activity mActivity;
    private final ServiceBase mService;
    private final int mType;
    private final String mPlacement;
    private final TMAdListenerBase mListener;

    public TMLoadTask(Activity activity, ServiceBase service, int type, String placement, TMAdListenerBase listener) {
        mActivity = activity;
        mService = service;
        mType = type;
        mPlacement = placement;
        mListener = listener;
    }

    @Override
    public void run() {
        // The type is fixed at construction, so a task always calls the same fetch method each
        // time it runs.
        switch (mType) {
            case 1:
                mService.fetchInterstitial(mActivity, mPlacement, mListener);
                break;
            case 2:
                mService.fetchVideo(mActivity, mPlacement, mListener);
                break;
            case 3:
                mService.fetchRewardedVideo(mActivity, mPlacement, mListener);
                break;
            // Any other number, e.g. 0 or 4, does nothing, and the listener is not called either.
            default:
                break;
        }
    }
}
