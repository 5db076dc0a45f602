/*
 * Exists only to be written as JSON, so its field names are the keys.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

/**
 * One image a screen fetched, as reported in the assets post. Sent to the service as its JSON in
 * the same "value" extra as an ad, so no field shares a name with a field of ACAd.
 */
public class ACAsset {

    /**
     * The address of the fetched image.
     */
    private String url;
    private boolean success;
    private int attempts;
    private String network;
    private double download_time;
    private double progress;
    private long size;

    public ACAsset(String url, boolean success, int attempts, String network, double download_time, double progress, long size) {
        this.url = url;
        this.success = success;
        this.attempts = attempts;
        this.network = network;
        this.download_time = download_time;
        this.progress = progress;
        this.size = size;
    }
}
