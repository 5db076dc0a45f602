/*
 * Builds a record of one ad click: the constructor stamps the current time in seconds and builds
 * the advert, device user and app parts from the given context.
 */
package com.tapdaq.sdk.model.analytics;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.launch.TMApp;
import com.tapdaq.sdk.model.launch.TMDeviceUser;

import java.util.Date;

public class TMAdClick {

    private long date_created;
    private TMAdvert advert;
    private TMDeviceUser device_user;
    private TMApp app;

    public TMAdClick(Context context, TMAd ad, String creativeType, String tag, TMAdSize adSize) {
        // Seconds since the epoch: integer division truncates, so 1700000000999 ms becomes
        // 1700000000.
        date_created = new Date().getTime() / 1000;
        // The creative type, tag and size reach only this advert part of the record.
        this.advert = new TMAdvert(context, ad, creativeType, tag, adSize);
        this.device_user = new TMDeviceUser(context);
        this.app = new TMApp(context, null);
    }

}
