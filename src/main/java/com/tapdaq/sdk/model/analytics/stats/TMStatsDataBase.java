/*
 * Base body for stats events, holding the format and placement tag given at construction plus a
 * creation time.
 */
package com.tapdaq.sdk.model.analytics.stats;

import java.util.Date;

/**
 * What every stats body carries: the ad format, the placement tag and the time in seconds, as the
 * mediation's stats send them.
 */
public class TMStatsDataBase {

    private String ad_format;
    private String placement_tag;
    /**
     * Milliseconds since the epoch divided by 1000 give whole seconds, e.g. 1500 ms becomes 1; the
     * time is taken when the object is built.
     */
    private long date_created = new Date().getTime() / 1000L;

    public TMStatsDataBase(String adFormat, String tag) {
        ad_format = adFormat;
        placement_tag = tag;
    }
}
