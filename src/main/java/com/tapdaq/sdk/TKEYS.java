/*
 * String constants: each key's value equals its own name, apart from SUPPORTED_ENUM_DELIMITER,
 * which holds a semicolon to put between or split apart values.
 */
package com.tapdaq.sdk;

public class TKEYS {

    public static final String PLUGIN_VERSION = "PLUGIN_VERSION";

    public static final String APPLICATION_ID = "APPLICATION_ID";
    public static final String CLIENT_KEY = "CLIENT_KEY";
    public static final String SUPPORTED_CREATIVE_TYPES = "SUPPORTED_CREATIVE_TYPES";
    public static final String MAX_NUMBER_OF_CACHED_ADVERTS = "MAX_NUMBER_OF_CACHED_ADVERTS";
    /**
     * This is the only constant whose value is not its own name: a separator character, not a key.
     */
    public static final String SUPPORTED_ENUM_DELIMITER = ";";
    public static final String ALLOW_PRECACHING = "ALLOW_PRECACHING";

    public static final String LAST_ACTIVE = "LAST_ACTIVE";
    public static final String LAST_LAUNCH_REQUEST = "LAST_LAUNCH_REQUEST";
    public static final String RETRY_LAUNCH_REQUEST = "RETRY_LAUNCH_REQUEST";
    public static final String SESSION_COUNT = "SESSION_COUNT";
}
