/*
 * Third level of the chain: four abstract reward callbacks on top of TMVideoAdListenerBase, which
 * TMAdListener gives empty bodies.
 */
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

/**
 * Adds the rewarded video events.
 */
public abstract class TMRewardAdListenerBase extends TMVideoAdListenerBase {

    public abstract void onRejected();

    public abstract void onUserDeclined();

    public abstract void didVerify(String location, String reward, Double amount);

    public abstract void didRewardFail(TMAdError error);
}
