/*
 * Holds string constants that name the slim and fat interstitial creative types, in portrait and
 * landscape, as plain text rather than enum values.
 */
package com.tapdaq.sdk.queues;

/**
 * Creative type names used with queue ids.
 */
public class QueueIdJSON {

    public static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM = "INTERSTITIAL_PORTRAIT_SLIM";
    public static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT = "INTERSTITIAL_PORTRAIT_FAT";
    public static final String CREATIVE_TYPE_INTERSTITIAL_LANSCAPE_SLIM = "INTERSTITIAL_LANDSCAPE_SLIM";
    public static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT = "INTERSTITIAL_LANDSCAPE_FAT";
}
