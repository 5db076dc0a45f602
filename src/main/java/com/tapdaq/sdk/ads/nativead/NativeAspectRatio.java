/*
 * Lists the shapes of a native advert, each tall or wide except square.
 */
package com.tapdaq.sdk.ads.nativead;

public enum NativeAspectRatio {
    SQUARE, FULLSCREEN_TALL, FULLSCREEN_WIDE, STRIP_TALL, STRIP_WIDE, NEWSFEED_TALL, NEWSFEED_WIDE
}
