package com.tapdaq.sdk.adnetworks.chartboost.model;

/**
 * Prefetched videos; the client keeps a field of this type but never fills it.
 */
public class CBVideos {
}
