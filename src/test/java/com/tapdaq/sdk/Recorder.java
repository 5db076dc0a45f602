/*
 * Implements the TapdaqCallbacks methods used by the 2.x tests. Each one appends a fixed short
 * name to events. Tests use the names to check order, to count occurrences and to wait for
 * particular callbacks.
 */
package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Callbacks that record the name of each event, in order. */
public class Recorder extends TapdaqCallbacks {

    /**
     * Public, so tests and their waitFor conditions read it directly; it is never cleared, so one
     * Recorder collects events for a whole test.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override public void hasPortraitInterstitialAvailable() { events.add("portrait"); }
    @Override public void hasLandscapeInterstitialAvailable() { events.add("landscape"); }
    /**
     * The enum names are joined with an underscore, for example ratio SQUARE and size MEDIUM give
     * "native SQUARE_MEDIUM", the form TapdaqTest counts.
     */
    @Override public void hasAdsAvailable(NativeAspectRatio ratio, NativeSize size) { events.add("native " + ratio + "_" + size); }
    @Override public void hasNoPortraitInterstitialAvailable() { events.add("noPortrait"); }
    @Override public void willDisplayInterstitial() { events.add("willDisplay"); }
    @Override public void didDisplayInterstitial() { events.add("didDisplay"); }
    @Override public void didFailToDisplayInterstitial() { events.add("didFail"); }
    @Override public void didCloseInterstitial() { events.add("didClose"); }
    @Override public void didClickInterstitial() { events.add("didClick"); }
    @Override public void didFailToReachServer() { events.add("unreachable"); }
}
