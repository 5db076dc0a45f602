/*
 * Holds the device response's results, one entry per result, each with its token, app id and
 * device id.
 */
package com.tapdaq.sdk.adnetworks.applovin.model.device;

/**
 * The device request's answer: the first result's token and ids are kept for later requests.
 */
public class ALDevice {

    public Result[] results;

    public static class Result {
        public String device_token;
        public String app_id;
        public String device_id;
    }
}
