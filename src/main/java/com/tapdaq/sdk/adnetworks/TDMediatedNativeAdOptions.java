/*
 * Options for a mediated native ad; muting defaults to false.
 */
package com.tapdaq.sdk.adnetworks;

/**
 * How a network should present a mediated native ad.
 */
public class TDMediatedNativeAdOptions {

    private boolean mStartVideoMuted;

    public TDMediatedNativeAdOptions setStartVideoMuted(boolean muted) {
        // Returning this lets calls be chained after new.
        mStartVideoMuted = muted;
        return this;
    }

    public boolean isStartVideoMuted() {
        return mStartVideoMuted;
    }
}
