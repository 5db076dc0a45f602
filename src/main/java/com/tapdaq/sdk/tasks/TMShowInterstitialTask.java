/*
 * A Runnable that asks a service to show an interstitial for one placement and report to the given
 * listener; it holds its arguments until it is run.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

/**
 * All fields are final, so a task always shows for the same activity, service, placement and
 * listener.
 */
public class TMShowInterstitialTask implements Runnable {

    private final Activity mActivity;
    private final ServiceBase mService;
    private final String mPlacement;
    private final TMAdListenerBase mListener;

    public TMShowInterstitialTask(Activity activity, ServiceBase service, String placement, TMAdListenerBase listener) {
        mActivity = activity;
        mService = service;
        mPlacement = placement;
        mListener = listener;
    }

    @Override
    public void run() {
        mService.showInterstitial(mActivity, mPlacement, mListener);
    }
}
