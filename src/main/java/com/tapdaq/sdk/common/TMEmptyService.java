/*
 * Placeholder service that carries only a network id, with its name looked up from that id through
 * TMMediationNetworks. Every readiness check gives false and getVersionID gives null. Every setup,
 * fetch, show and click call returns without doing anything, so a network backed by it is known by
 * id but can never display.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.adnetworks.TMMediationNetworks;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

public class TMEmptyService extends ServiceBase {


    /**
     * The only state: fixed at construction and returned unchanged by getID.
     */
    private int mId;

    public TMEmptyService(int id) {
        mId = id;
    }

    @Override
    public String getName() {
        return TMMediationNetworks.getName(mId);
    }

    @Override
    public int getID() {
        return mId;
    }

    @Override
    public String getVersionID(Context context) {
        return null;
    }

    @Override
    public boolean isInitialised(Context context) {
        return false;
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return false;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return false;
    }

    @Override
    public boolean canDisplayRewarded(Context context) {
        return false;
    }

    @Override
    public void init(Context context) {

    }

    /**
     * The listener is discarded, so neither onInitSuccess nor onInitFailure ever comes from this
     * service.
     */
    @Override
    public void setAdapterListener(TMAdapter.AdapterListener adapterListener) {

    }

    @Override
    public void config(Activity activity) {

    }

    @Override
    public void install(Activity activity) {

    }

    @Override
    public void fetchInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void fetchVideo(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void fetchRewardedVideo(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void showVideo(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void showVideoReward(Activity activity, String placementTag, TMAdListenerBase listener) {

    }

    @Override
    public void click(Context context) {

    }
}
