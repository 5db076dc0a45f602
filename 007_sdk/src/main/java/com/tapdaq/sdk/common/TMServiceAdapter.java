/*
 * Wraps a ServiceBase so it can be used wherever a TMAdapter is expected. Identity, readiness and
 * listener calls go straight to the service. Initialisation calls the service's init and then
 * hands a TMRegisterTask to TDTaskManager. Every load and show becomes a task passed to
 * TDTaskManager.executeInQueue. Only interstitial loads forward the caller's shared id; video and
 * rewarded loads always pass "".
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

public class TMServiceAdapter extends TMAdapter
{
    /**
     * Null while the TMAdapter constructor runs, because fields are assigned only after
     * super(context) returns.
     */
    private final ServiceBase mService;

    public TMServiceAdapter(Context context, ServiceBase service)
    {
        super(context);
        mService = service;
        // Repeats clear now that mService is set. During super(context), getName() still returned
        // null, so that first clear removed nothing.
        clear(context);
    }

    /**
     * The null check is needed because the superclass constructor calls getName through clear
     * before mService is assigned.
     */
    @Override
    public String getName()
    {
        if (mService != null)
        {
            return mService.getName();
        } else
        {
            return super.getName();
        }
    }

    @Override
    public int getID()
    {
        if (mService != null)
        {
            return mService.getID();
        } else
        {
            return super.getID();
        }
    }

    /**
     * Uses the service alone and ignores the credentials and Storage fallback that the base
     * getVersionID applies.
     */
    @Override
    public String getVersionID(Context context) {
        return mService.getVersionID(context);
    }

    @Override
    public void setAdapterListener(AdapterListener listener)
    {
        // Hands the listener to the service, so the inherited mListener field stays null in this
        // adapter.
        mService.setAdapterListener(listener);
    }

    /**
     * Unlike the base version, this does not check for a null activity and does not copy
     * credentials into Storage. init runs synchronously before the register task is submitted.
     */
    @Override
    public void initialise(Activity activity)
    {
        mService.init(activity);
        // Submitted with execute rather than the executeInQueue used by loads and shows below.
        TDTaskManager.getInstance().execute(new TMRegisterTask(activity, mService));
    }

    @Override
    public boolean isInitialised(Context context)
    {
        return mService.isInitialised(context);
    }

    @Override
    public boolean canDisplayInterstitial(Context context)
    {
        return mService.canDisplayInterstitial(context);
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return mService.canDisplayVideo(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return mService.canDisplayRewarded(context);
    }

    // Ad types: 1 = interstitial, 2 = video, 3 = rewarded video
    @Override
    public void loadInterstitial(final Activity activity, String shared_id, String placementTag, final TMAdListenerBase listener)
    {
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, shared_id, 1, placementTag, listener));
    }

    @Override
    public void loadVideo(final Activity activity, String shared_id, String placementTag, final TMAdListenerBase listener)
    {
        // The shared_id argument is ignored and "" is passed instead.
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, "", 2, placementTag, listener));
    }

    @Override
    public void loadRewardedVideo(final Activity activity, String shared_id, String placementTag, final TMAdListenerBase listener)
    {
        TDTaskManager.getInstance().executeInQueue(new TMLoadTask(activity, mService, "", 3, placementTag, listener));
    }

    @Override
    public void showInterstitial(final Activity activity, final String placementTag, final TMAdListenerBase listener)
    {
        TDTaskManager.getInstance().executeInQueue(new TMShowInterstitialTask(activity, mService, placementTag, listener));
    }

    @Override
    public void showVideo(final Activity activity, final String placementTag, final TMAdListenerBase listener)
    {
        // The false flag marks a plain video; showRewardedVideo passes true to the same task type.
        TDTaskManager.getInstance().executeInQueue(new TMShowVideoTask(activity, mService, placementTag, false, listener));
    }

    @Override
    public void showRewardedVideo(final Activity activity, final String placementTag, final TMRewardAdListenerBase listener)
    {
        TDTaskManager.getInstance().executeInQueue(new TMShowVideoTask(activity, mService, placementTag, true, listener));
    }
}
