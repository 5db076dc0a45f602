/*
 * Names the two advert kinds, interstitial and native.
 */
package com.tapdaq.sdk.ads;

public enum AdType {
    INTERSTITIAL, NATIVE
}
