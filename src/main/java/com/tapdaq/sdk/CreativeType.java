/*
 * Lists the creative formats and converts between their names and the SDK's other ad descriptions.
 * Native formats are named aspect ratio, underscore, size: get builds such a name from a
 * NativeAspectRatio and a NativeSize, and getAspectRatio and getSize split it at its last
 * underscore. Only the two INTERSTITIAL_ values are interstitials; isAdType counts every other
 * value as native.
 */
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.AdType;
import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;
import com.tapdaq.sdk.helpers.TDDeviceInfo;

/**
 * The creative formats the server serves. toString() stays name(): stored queue ids and unsent
 * analytics are written with it and read back with valueOf/toEnum.
 */
public enum CreativeType {
    INTERSTITIAL_PORTRAIT, INTERSTITIAL_LANDSCAPE,
    SQUARE_SMALL, SQUARE_MEDIUM, SQUARE_LARGE,
    FULLSCREEN_TALL_SMALL, FULLSCREEN_TALL_MEDIUM, FULLSCREEN_TALL_LARGE,
    FULLSCREEN_WIDE_SMALL, FULLSCREEN_WIDE_MEDIUM, FULLSCREEN_WIDE_LARGE,
    STRIP_TALL_SMALL, STRIP_TALL_MEDIUM, STRIP_TALL_LARGE,
    STRIP_WIDE_SMALL, STRIP_WIDE_MEDIUM, STRIP_WIDE_LARGE,
    NEWSFEED_TALL_SMALL, NEWSFEED_TALL_MEDIUM, NEWSFEED_TALL_LARGE,
    NEWSFEED_WIDE_SMALL, NEWSFEED_WIDE_MEDIUM, NEWSFEED_WIDE_LARGE,
    VIDEO_INTERSTITIAL, REWARDED_VIDEO_INTERSTITIAL, BANNER, NATIVE;

    /**
     * Reads a name written by toString() or sent by the server, with or without the interstitial
     * "_SLIM"/"_FAT" suffix of toStringForJSON.
     */
    public static CreativeType toEnum(String value) {
        // Trims, upper-cases and drops a trailing _SLIM or _FAT, so " interstitial_portrait_slim"
        // becomes INTERSTITIAL_PORTRAIT; a name that matches no value makes valueOf throw
        // IllegalArgumentException.
        return valueOf(value.trim().toUpperCase().replaceAll("_(SLIM|FAT)$", ""));
    }

    /**
     * The 4.x name of toEnum: reads back toStringForJSON.
     */
    public static CreativeType GetCreativeType(String value) {
        return toEnum(value);
    }

    public static CreativeType get(NativeAspectRatio aspectRatio, NativeSize size) {
        // Null when either part is null; for example, SQUARE and MEDIUM give SQUARE_MEDIUM.
        return aspectRatio == null || size == null ? null : valueOf(aspectRatio.name() + "_" + size.name());
    }

    public boolean isAdType(AdType adType) {
        boolean interstitial = this == INTERSTITIAL_PORTRAIT || this == INTERSTITIAL_LANDSCAPE;
        return adType == (interstitial ? AdType.INTERSTITIAL : AdType.NATIVE);
    }

    /**
     * By the 4.x ad type numbers (TMAdType): 1 is the interstitial, any other a native ad.
     */
    public boolean isForAdType(int adType) {
        // For example, INTERSTITIAL_LANDSCAPE gives true only for 1, and SQUARE_SMALL gives true
        // for any other number.
        return isAdType(adType == 1 ? AdType.INTERSTITIAL : AdType.NATIVE);
    }

    /**
     * Interstitials are served per screen shape: the name gets "_SLIM" or "_FAT".
     */
    public String toStringForJSON(Context context) {
        if (isAdType(AdType.INTERSTITIAL)) {
            // For example, INTERSTITIAL_PORTRAIT on a slim screen becomes
            // INTERSTITIAL_PORTRAIT_SLIM, which toEnum reads back.
            return name() + (TDDeviceInfo.getIsSlim(context) ? "_SLIM" : "_FAT");
        }
        return name();
    }

    /** Null for interstitials. */
    public NativeAspectRatio getAspectRatio() {
        // SQUARE_MEDIUM splits at its last underscore into SQUARE here and MEDIUM in getSize.
        return isAdType(AdType.NATIVE) ? NativeAspectRatio.valueOf(name().substring(0, name().lastIndexOf('_'))) : null;
    }

    /** Null for interstitials. */
    public NativeSize getSize() {
        return isAdType(AdType.NATIVE) ? NativeSize.valueOf(name().substring(name().lastIndexOf('_') + 1)) : null;
    }
}
