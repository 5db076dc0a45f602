/*
 * Last link of the listener chain. It gives concrete no-op bodies to every callback of
 * TMAdListenerBase, TMVideoAdListenerBase and TMRewardAdListenerBase. It adds the native-ad load
 * and an auto-retry flag that shouldAutoRetry reports.
 */
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.common.TMAdError;

/**
 * The listener an app hands in: every callback is empty, so a subclass overrides only the ones it
 * needs. A failed load is retried with another network unless auto-retry is turned off.
 */
public class TMAdListener extends TMRewardAdListenerBase {

    /**
     * Starts true, so retry stays on until setAutoRetry(false).
     */
    private boolean mAutoRetry = true;

    public void setAutoRetry(boolean autoRetry) {
        mAutoRetry = autoRetry;
    }

    public boolean shouldAutoRetry() {
        return mAutoRetry;
    }

    @Override
    public void didLoad() {
    }

    /**
     * A mediated native ad was loaded; it is also a didLoad.
     */
    public void didLoad(TDMediatedNativeAd ad) {
        // A subclass that overrides only didLoad() still hears native loads. One that overrides
        // this method without calling super skips didLoad().
        didLoad();
    }

    @Override
    public void didFailToLoad(TMAdError error) {
    }

    @Override
    public void willDisplay() {
    }

    @Override
    public void didDisplay() {
    }

    @Override
    public void didClick() {
    }

    @Override
    public void didClose() {
    }

    @Override
    public void didComplete() {
    }

    @Override
    public void didEngagement() {
    }

    @Override
    public void onRejected() {
    }

    @Override
    public void onUserDeclined() {
    }

    @Override
    public void didVerify(String location, String reward, Double amount) {
    }

    @Override
    public void didRewardFail(TMAdError error) {
    }
}
