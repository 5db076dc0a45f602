/*
 * Maps a type number to its name by indexing a fixed array.
 */
package com.tapdaq.sdk.common;

/**
 * The ad types by number: 0 banner, 1 static interstitial, 2 video, 3 rewarded video, 4 native
 * (the SDK's own), 5 offerwall, 6 mediated native, 7 More Apps. The names of 0 to 4 are the launch
 * response's ad_format names.
 */
public class TMAdType {

    private static final String[] NAMES = {"banner", "static_interstitial", "video_interstitial", "rewarded_video_interstitial", "native", "offerwall", "mediated_native", "more_apps"};

    /**
     * Null for a number outside 0 to 7.
     */
    public static String getString(int type) {
        // The bounds are checked first: getString(3) gives "rewarded_video_interstitial", while
        // getString(8) and getString(-1) give null.
        return type >= 0 && type < NAMES.length ? NAMES[type] : null;
    }
}
