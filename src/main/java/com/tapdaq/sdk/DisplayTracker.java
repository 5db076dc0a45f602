/*
 * Caps ad displays: it counts displays within a window of durationInDays and allows a display
 * while the count stays below displayCap. addDisplayAndUpdate records a display and starts the
 * window on the first one, and isAllowedToDisplay zeroes the count once the window has passed. The
 * four-argument constructor restores saved state and drops the count if the stored expiry is
 * already past.
 */
package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.helpers.TLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DisplayTracker {

    private int displayCount;

    private int displayCap;

    private int durationInDays;

    private Date expirationOfCapping;

    public DisplayTracker(final int displayCap, final int durationInDays) {
        this.displayCount = 0;
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;
    }

    public DisplayTracker(final int displayCap, final int durationInDays, final int displayCount, final Date expirationOfCapping) {
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;

        // expirationOfCapping must be non-null here, or after throws NullPointerException; an
        // expired window leaves the field null, so the next display opens a fresh window.
        if (new Date().after(expirationOfCapping)) {
            this.displayCount = 0;
        } else {
            this.displayCount = displayCount;
            this.expirationOfCapping = expirationOfCapping;
        }
    }

    public void addDisplayAndUpdate(Ad ad) {
        // A change in the ad's cap or duration replaces the stored pair and restarts counting;
        // e.g. moving from cap 3 over 1 day to cap 5 over 7 days resets the count to 0.
        if (ad.getFrequencyCap() != displayCap || ad.getFrequencyCapDurationInDays() != durationInDays) { //When cap is new, reset
            this.displayCap = ad.getFrequencyCap();
            this.durationInDays = ad.getFrequencyCapDurationInDays();
            displayCount = 0;
        }

        if (displayCount == 0) { //When display count is 0 , we need to renew expiration
            // With durationInDays 2, the window ends 172,800,000 ms after this first display.
            this.expirationOfCapping = new Date(currentTimeMillis() + daysToMillis(this.durationInDays));
        }

        displayCount++;
    }

    public boolean isAllowedToDisplay() {
        if (hasExpiration() && isExpired()) {
            TLog.info("Cap has expired.");
            displayCount = 0;
        }

        // With cap 0, no display is ever allowed, whatever the count.
        return displayCount < displayCap;
    }

    private boolean hasExpiration() {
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

    private boolean isExpired() {
        return this.expirationOfCapping.before(new Date());
    }

    private long currentTimeMillis() {
        return new Date().getTime();
    }

    private long daysToMillis(int days) {
        return TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
    }

    @Override
    public String toString() {
        return "DisplayTracker{" +
                "displayCount=" + displayCount +
                ", displayCap=" + displayCap +
                ", durationInDays=" + durationInDays +
                ", expirationOfCapping=" + (hasExpiration() ? expirationOfCapping.toGMTString() : null) +
                '}';
    }
}
