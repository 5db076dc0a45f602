/*
 * Checks a condition; on failure it logs a formatted error through TLog and returns false. The
 * message is formatted only when the check fails.
 */
package com.tapdaq.sdk;

import com.tapdaq.sdk.helpers.TLog;

public final class ValidationLog
{
    public static boolean notNull(Object object, String failedMessage, Object... args)
    {
        if (object == null)
        {
            TLog.error(String.format(failedMessage, args));
            return false;
        }

        return true;
    }

    public static boolean isTrue(boolean value, String failedMessage, Object... args)
    {
        if (!value)
        {
            TLog.error(String.format(failedMessage, args));
            return false;
        }

        return true;
    }
}
