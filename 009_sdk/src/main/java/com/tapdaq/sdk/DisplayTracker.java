/*
 * Counts how often an ad has been shown within a time window and answers whether it may be shown
 * again under its cap. The window opens at the first counted display and lasts the configured
 * number of days. When it has passed, the count is reset on the next permission check. A change in
 * the ad's cap or duration also restarts the count.
 */
package com.tapdaq.sdk;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class DisplayTracker {

    private int displayCount;
    private int displayCap;
    private int durationInDays;
    private Date expirationOfCapping;

    public DisplayTracker(int displayCap, int durationInDays) {
        displayCount = 0;
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;
    }

    /**
     * Restores saved state; if the stored expiry is already past, the count restarts at zero and
     * the expiry stays null, so the next display opens a fresh window.
     */
    public DisplayTracker(int displayCap, int durationInDays, int displayCount, Date expirationOfCapping) {
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;

        if(new Date().after(expirationOfCapping)) {
            this.displayCount = 0;
        } else {
            this.displayCount = displayCount;
            this.expirationOfCapping = expirationOfCapping;
        }

    }

    void addDisplayAndUpdate(Ad ad) {

        // A cap or duration that differs from the ad's discards the old count, so the limits
        // always follow the latest ad shown.
        if(ad.getFrequencyCap() != displayCap || ad.getFrequencyCapDurationInDays() != durationInDays) {
            displayCap = ad.getFrequencyCap();
            durationInDays = ad.getFrequencyCapDurationInDays();
            displayCount = 0;
        }

        // Only the first display of a window sets its end; for example, a duration of 2 days gives
        // now plus 172,800,000 ms.
        if(displayCount == 0) {
            expirationOfCapping = new Date(getCurrentTimeInMilliseconds() + getDaysInMilliseconds(durationInDays));
        }

        displayCount++;

    }

    boolean isAllowedToDisplay() {

        // Expiry is checked only here; the old date remains until the next display starts a new
        // window.
        if(hasStartedCounting() && capHasExpired()) {
            Log.i("TAPDAQ", "Cap has expired.");
            displayCount = 0;
        }

        // With a cap of 3, counts 0 to 2 allow a display and 3 blocks it; a cap of zero or less
        // never allows one.
        return displayCount < displayCap;

    }

    private boolean hasStartedCounting() {
        return expirationOfCapping != null;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public int getDisplayCap() {
        return displayCap;
    }

    public int getDurationInDays() {
        return durationInDays;
    }

    public Date getExpirationOfCapping() {
        return expirationOfCapping;
    }

    private boolean capHasExpired() {
        return expirationOfCapping.before(new Date());
    }

    private long getCurrentTimeInMilliseconds() {
        return new Date().getTime();
    }

    private long getDaysInMilliseconds(int numberOfDays) {
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    @Override
    public String toString() {
        return "DisplayTracker{" +
                "displayCount=" + displayCount +
                ", displayCap=" + displayCap +
                ", durationInDays=" + durationInDays +
                ", expirationOfCapping=" + (expirationOfCapping == null ? null : expirationOfCapping.toGMTString()) +
                '}';
    }
}
