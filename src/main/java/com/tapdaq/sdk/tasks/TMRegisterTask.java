/*
 * A Runnable that brings up one network service by calling install and then config with the same
 * activity.
 */
package com.tapdaq.sdk.tasks;

import android.app.Activity;

import com.tapdaq.sdk.common.ServiceBase;

/**
 * Brings a network service up: its install step, then its config, which ends in the service's
 * init success or failure.
 */
public class TMRegisterTask implements Runnable {

    private final Activity mActivity;
    private final ServiceBase mService;

    public TMRegisterTask(Activity activity, ServiceBase service) {
        mActivity = activity;
        mService = service;
    }

    @Override
    public void run() {
        // The two calls run in order on one thread, so config starts only after install returns.
        mService.install(mActivity);
        mService.config(mActivity);
    }
}
