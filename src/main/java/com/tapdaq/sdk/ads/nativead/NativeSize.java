/*
 * Lists the three sizes of a native advert, from small to large.
 */
package com.tapdaq.sdk.ads.nativead;

public enum NativeSize {
    SMALL, MEDIUM, LARGE
}
