package com.tapdaq.sdk;

/**
 * Storage keys shared by the code that writes and reads them. Changing a value orphans data
 * already stored under the old key.
 */
public class TKEYS {

    /**
     * Tracks last time the user interacted with the app
     */
    public static final String LAST_ACTIVE = "LAST_ACTIVE";
}
