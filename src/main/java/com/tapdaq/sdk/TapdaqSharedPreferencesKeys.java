/*
 * Gathers the string keys under which the SDK's settings and pending data are stored, plus the
 * separators used to pack lists into one stored string. TapdaqConfig reads and writes its settings
 * under these keys through Storage. Changing a key's value leaves data stored under the old name
 * unreachable.
 */
package com.tapdaq.sdk;

public final class TapdaqSharedPreferencesKeys
{
    public static final String HAS_BEEN_INITIALIZED = "hasBeenInitialized";
    public static final String APPLICATION_ID = "applicationId";
    public static final String CLIENT_KEY = "clientKey";
    public static final String SUPPORTED_CREATIVE_TYPES = "supportedCreativeTypes";
    public static final String MAX_NUMBER_OF_CACHED_ADVERTS = "maxNumberCache";
    public static final String IS_BLOCKING_IDFAS = "isBlockingIDFA";
    public static final String FREQUENCY_CAP = "frequencyCap";
    public static final String IS_FIRST_BOOTUP = "isFirstBootup";

    public static final String UNSENT_IMPRESSION_DATA = "unsentImpressionData";
    public static final String UNSENT_CLICK_DATA = "unsentClickData";
    public static final String UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER = ":";
    public static final String UNSENT_ANALYTICS_DATA_DELIMITER = ";";
    /**
     * joinCreativeTypes strips the trailing separator by searching for a literal ";", so this
     * value must stay ";".
     */
    public static final String SUPPORTED_ENUM_DELIMITER = ";";
    public static final String FREQUENCY_CAP_EXPIRATION_TIME = "frequencyCapExpiration";
    public static final String FREQUENCY_CAP_DURATION_IN_DAYS = "frequencyCapDurationInDays";
    public static final String IMPRESSION_COUNTER = "ImpressionCounter";
    public static final String IMPRESSION_COUNTER_DELIMITER = ";";
    public static final String SUBSCRIPTION_FREQUENCY_CAP_DATA = "subscriptionFrequencyCapData";
    public static final String CAP_DURATION_COUNT_EXPIRATION_DELIMITER = ";";
}
