/*
 * Middle of the chain, between TMAdListenerBase and TMRewardAdListenerBase.
 */
package com.tapdaq.sdk.listeners;

/**
 * Adds the video events.
 */
public abstract class TMVideoAdListenerBase extends TMAdListenerBase {

    public abstract void didComplete();

    public abstract void didEngagement();
}
