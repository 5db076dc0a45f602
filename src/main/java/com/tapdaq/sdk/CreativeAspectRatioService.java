/*
 * Maps each CreativeType to a width:height ratio through two parallel switches, one per side, so a
 * caller pairs getAspectRatioWidth with getAspectRatioHeight for the same type. Only the
 * interstitial types depend on the device: TDDeviceInfo.getIsSlim picks a slimmer ratio. Types
 * without a case fall to default and give 0 on both sides.
 */
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.helpers.TDDeviceInfo;

/**
 * Central class for exposing creative aspect ratio
 */

public class CreativeAspectRatioService {
    /**
     * Returns the aspect ratio height for the given @creativeType
     * @return height
     */
    public static int getAspectRatioHeight(Context ctx, CreativeType creativeType) {
        // A null creativeType throws NullPointerException here, because switching on an enum
        // dereferences it.
        switch (creativeType) {
            // Interstitial
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                // Slim devices get height 3 against width 2, others height 4 against width 3, so
                // the interstitial box is 2:3 or 3:4 (width:height).
                return TDDeviceInfo.getIsSlim(ctx) ? 3 : 4;
            // Square
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
                return 1;
            // Fullscreen Tall
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
                return 3;
            // Fullscreen Wide
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 2;
            // Strip Tall
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
                // The tall strip is 1 wide by 5 high; the wide strip reverses this to 5 by 1.
                return 5;
            // Strip Wide
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 1;
            // Newsfeed Tall
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 2;
            // Newsfeed Wide
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 1;
            // Types without a case get 0 here and in the width switch, so a ratio computed as
            // width / height would divide by zero.
            default:
                return 0;
        }
    }

    /**
     * Returns the aspect ratio width for the given @creativeType
     * @return width
     */
    public static int getAspectRatioWidth(Context ctx, CreativeType creativeType) {
        // Must stay case for case in step with getAspectRatioHeight; e.g. FULLSCREEN_WIDE gives 3
        // here and 2 there, a 3:2 box.
        switch (creativeType) {
            // Interstitial
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                return TDDeviceInfo.getIsSlim(ctx) ? 2 : 3;
            // Square
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
                return 1;
            // Fullscreen Tall
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
                return 2;
            // Fullscreen Wide
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 3;
            // Strip Tall
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
                return 1;
            // Strip Wide
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 5;
            // Newsfeed Tall
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 1;
            // Newsfeed Wide
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 2;
            default:
                return 0;
        }
    }
}
