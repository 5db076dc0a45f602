/*
 * Holds the named banner sizes as shared constants, each built once from two numbers and a name,
 * so every caller gets the same instance. The references are final; a caller that needs another
 * size builds its own TMAdSize, as SMART's comment says.
 */
package com.tapdaq.sdk.common;

import com.tapdaq.sdk.model.TMAdSize;

/**
 * The banner sizes, in dp. SMART's width is the container's, so callers build it with its name.
 */
public class TMBannerAdSizes {

    public static final TMAdSize STANDARD = new TMAdSize(320, 50, "Standard");
    public static final TMAdSize LARGE = new TMAdSize(320, 100, "Large");
    public static final TMAdSize MEDIUM_RECT = new TMAdSize(300, 250, "Medium Rect");
    public static final TMAdSize LEADERBOARD = new TMAdSize(728, 90, "Leaderboard");
    public static final TMAdSize FULL = new TMAdSize(468, 60, "Full");
    public static final TMAdSize SMART = new TMAdSize(0, 50, "Smart");
    public static final TMAdSize SKYSCRAPER = new TMAdSize(120, 600, "Skyscraper");
}
