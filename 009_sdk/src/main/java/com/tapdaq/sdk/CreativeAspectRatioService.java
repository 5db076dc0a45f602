/*
 * Maps each creative type to the height and width parts of its aspect ratio, so the two methods
 * must be read together for the same type. Interstitials depend on whether the device properties
 * report slim, and any type not listed gets 0 from both.
 */
package com.tapdaq.sdk;

public class CreativeAspectRatioService {

    /**
     * Height part of the ratio. For example, FULLSCREEN_TALL is 3 high against 2 wide from
     * getAspectRatioWidth, and STRIP_TALL is 5 high against 1 wide.
     */
    static int getAspectRatioHeight(CreativeType creativeType) {
        switch (creativeType) {
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                // Slim gives 2 wide by 3 high, otherwise 3 wide by 4 high, matching the width
                // branch below.
                return Tapdaq.tapdaq().properties().isSlim() ? 3 : 4;
            case SQUARE_LARGE: return 1;
            case SQUARE_MEDIUM: return 1;
            case SQUARE_SMALL: return 1;
            case FULLSCREEN_TALL_SMALL: return 3;
            case FULLSCREEN_TALL_MEDIUM: return 3;
            case FULLSCREEN_TALL_LARGE: return 3;
            case FULLSCREEN_WIDE_SMALL: return 2;
            case FULLSCREEN_WIDE_MEDIUM: return 2;
            case FULLSCREEN_WIDE_LARGE: return 2;
            case STRIP_TALL_SMALL: return 5;
            case STRIP_TALL_MEDIUM: return 5;
            case STRIP_TALL_LARGE: return 5;
            case STRIP_WIDE_SMALL: return 1;
            case STRIP_WIDE_MEDIUM: return 1;
            case STRIP_WIDE_LARGE: return 1;
            case NEWSFEED_TALL_SMALL: return 2;
            case NEWSFEED_TALL_MEDIUM: return 2;
            case NEWSFEED_TALL_LARGE: return 2;
            case NEWSFEED_WIDE_SMALL: return 1;
            case NEWSFEED_WIDE_MEDIUM: return 1;
            case NEWSFEED_WIDE_LARGE: return 1;
        }
        return 0;
    }

    /**
     * Width part of the ratio. Changing a type here means updating the same type in
     * getAspectRatioHeight to keep the ratio. For example, STRIP_WIDE is 5 wide by 1 high and
     * NEWSFEED_WIDE is 2 wide by 1 high.
     */
    static int getAspectRatioWidth(CreativeType creativeType) {
        switch (creativeType) {
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                return Tapdaq.tapdaq().properties().isSlim() ? 2 : 3;
            case SQUARE_LARGE: return 1;
            case SQUARE_MEDIUM: return 1;
            case SQUARE_SMALL: return 1;
            case FULLSCREEN_TALL_SMALL: return 2;
            case FULLSCREEN_TALL_MEDIUM: return 2;
            case FULLSCREEN_TALL_LARGE: return 2;
            case FULLSCREEN_WIDE_SMALL: return 3;
            case FULLSCREEN_WIDE_MEDIUM: return 3;
            case FULLSCREEN_WIDE_LARGE: return 3;
            case STRIP_TALL_SMALL: return 1;
            case STRIP_TALL_MEDIUM: return 1;
            case STRIP_TALL_LARGE: return 1;
            case STRIP_WIDE_SMALL: return 5;
            case STRIP_WIDE_MEDIUM: return 5;
            case STRIP_WIDE_LARGE: return 5;
            case NEWSFEED_TALL_SMALL: return 1;
            case NEWSFEED_TALL_MEDIUM: return 1;
            case NEWSFEED_TALL_LARGE: return 1;
            case NEWSFEED_WIDE_SMALL: return 2;
            case NEWSFEED_WIDE_MEDIUM: return 2;
            case NEWSFEED_WIDE_LARGE: return 2;
        }
        return 0;
    }
}
