/*
 * Converts a day count to milliseconds; 2 gives 172,800,000.
 */
package com.tapdaq.sdk.helpers;

import java.util.concurrent.TimeUnit;

public class TDDate {

    public static long getDaysInMilliseconds(int days) {
        return TimeUnit.DAYS.toMillis(days);
    }
}
