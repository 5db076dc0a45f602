/*
 * Adapts a ServiceBase to the TMAdapter API. Identity and readiness questions go straight to the
 * service, and each load or show becomes a task on the shared TDTaskManager. Loads pass the
 * service a numeric ad type. Shows use a separate task per format, and a flag tells the video task
 * whether the show is rewarded.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.tasks.TDTaskManager;
import com.tapdaq.sdk.tasks.TMLoadTask;
import com.tapdaq.sdk.tasks.TMRegisterTask;
import com.tapdaq.sdk.tasks.TMShowInterstitialTask;
import com.tapdaq.sdk.tasks.TMShowVideoTask;

public class TMServiceAdapter extends TMAdapter {

    /**
     * Final and must be non-null: only getName and getID guard against null. Those guards matter
     * only while the superclass constructor runs, before this field is assigned.
     */
    private final ServiceBase mService;

    public TMServiceAdapter(Context context, ServiceBase service) {
        super(context);

        this.mService = service;
        // Repeats clear now that getName can reach the service. The call made from the superclass
        // constructor saw a null service and therefore a null name, so it removed nothing.
        clear(context);
    }

    @Override
    public String getName() {
        if (mService != null) {
            return mService.getName();
        }

        return super.getName();
    }

    @Override
    public int getID() {
        if (mService != null) {
            return mService.getID();
        }

        return super.getID();
    }

    @Override
    public String getVersionID(Context context) {
        return mService.getVersionID(context);
    }

    @Override
    public void setAdapterListener(AdapterListener adapterListener) {
        // Passes the listener to the service instead of storing it in mListener, so the base field
        // stays null for this adapter.
        mService.setAdapterListener(adapterListener);
    }

    @Override
    public void initialise(final Activity activity) {
        // init runs on the calling thread before the register task is handed to the manager
        // through execute, while loads and shows go through executeInQueue. The base initialise is
        // not called, so credentials are not persisted to Storage here.
        mService.init(activity);
        TDTaskManager.getInstance().execute(new TMRegisterTask(activity, mService));
    }

    @Override
    public boolean isInitialised(Context context) {
        return mService.isInitialised(context);
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return mService.canDisplayInterstitial(context);
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return mService.canDisplayVideo(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return mService.canDisplayRewarded(context);
    }

    // ad types: 1 = interstitial, 2 = video, 3 = rewarded video
    @Override
    public void loadInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, 1, placementTag, listener));
    }

    @Override
    public void loadVideo(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, 2, placementTag, listener));
    }

    @Override
    public void loadRewardedVideo(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, 3, placementTag, listener));
    }

    @Override
    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMShowInterstitialTask(activity, mService, placementTag, listener));
    }

    @Override
    public void showVideo(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMShowVideoTask(activity, mService, placementTag, false, listener));
    }

    @Override
    public void showRewardedVideo(Activity activity, String placementTag, TMRewardAdListenerBase listener) {
        TDTaskManager.getInstance().executeInQueue(new TMShowVideoTask(activity, mService, placementTag, true, listener));
    }
}
