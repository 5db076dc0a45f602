/*
 * Writes each ad callback as a line into a TMDebugAdapater. Every line goes through log(), which
 * posts an insert at index 0. A native load is also stored in mNativeAds before the base class
 * turns it into a plain didLoad.
 */
package com.tapdaq.sdk.debug;

import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes every callback into the debugger's log, newest first, and keeps the mediated native ads
 * it was given. Callbacks can arrive off the main thread, so the lines are posted to it.
 */
public class TMDebuggerAdListener extends TMAdListener {

    private final TMDebugAdapater mAdapter;
    private final List<TDMediatedNativeAd> mNativeAds = new ArrayList<>();

    public TMDebuggerAdListener(TMDebugAdapater adapter) {
        mAdapter = adapter;
    }

    /**
     * The live list, not a copy, so later native loads show up in it.
     */
    public List<TDMediatedNativeAd> getNativeAds() {
        return mNativeAds;
    }

    private void log(final String log) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Index 0 puts the newest line at the top. ArrayAdapter.insert also notifies the
                // attached list view of the change.
                mAdapter.insert(log, 0);
            }
        });
    }

    @Override
    public void didLoad() {
        log("didLoad");
    }

    @Override
    public void didLoad(TDMediatedNativeAd ad) {
        // super.didLoad(ad) calls didLoad(), which is overridden above, so a native load adds a
        // "didLoad" line as well as storing the ad.
        mNativeAds.add(ad);
        super.didLoad(ad);
    }

    @Override
    public void didFailToLoad(TMAdError error) {
        log("didFailToLoad. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
    }

    @Override
    public void willDisplay() {
        log("willDisplay");
    }

    @Override
    public void didDisplay() {
        log("didDisplay");
    }

    @Override
    public void didClick() {
        log("didClick");
    }

    @Override
    public void didClose() {
        log("didClose");
    }

    @Override
    public void didComplete() {
        log("didComplete");
    }

    @Override
    public void didEngagement() {
        log("didEngagement");
    }

    @Override
    public void onRejected() {
        log("onRejected");
    }

    @Override
    public void onUserDeclined() {
        log("onUserDeclined");
    }

    @Override
    public void didVerify(String location, String reward, Double value) {
        // For example, location "main", reward "coins" and value 10.0 log "didVerify. Location:
        // main - Value: 10.0 coins"; a null value prints as "null".
        log("didVerify. Location: " + location + " - Value: " + value + " " + reward);
    }

    @Override
    public void didRewardFail(TMAdError error) {
        log("didRewardFail. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
    }
}
