/*
 * Root of the callback chain: TMVideoAdListenerBase and TMRewardAdListenerBase add to it, and
 * TMAdListener gives every method an empty body.
 */
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

/**
 * The callbacks of every ad: networks and TMListenerHandler call these.
 */
public abstract class TMAdListenerBase {

    public abstract void didLoad();

    public abstract void didFailToLoad(TMAdError error);

    public abstract void willDisplay();

    public abstract void didDisplay();

    public abstract void didClick();

    public abstract void didClose();
}
