package com.tapdaq.sdk;

/**
 * String constants for the JSON keys of analytics payloads, grouped as ad event, ad aspect ratio,
 * device user, device and SDK. VALUE_SDK_IDENTIFIER and VALUE_OS hold payload values rather than
 * key names.
 */
final class AnalyticsJSONKeys {

    public static final String APPLICATION_ID                   = "advertiserId";
    public static final String TARGETING_ID                     = "targetingId";
    public static final String DATE                             = "dateCreated";
    public static final String CREATIVE_ID                      = "creativeId";

    public static final String ASPECT_RATIO_AD                  = "advertAspectRatio";
    /**
     * The width and height keys repeat in the device group with the same strings, so the two pairs
     * can only be told apart by the object they sit in.
     */
    public static final String ASPECT_RATIO_AD_WIDTH            = "width";
    public static final String ASPECT_RATIO_AD_HEIGHT           = "height";

    public static final String DEVICE_USER                      = "deviceUser";
    public static final String IDFA                             = "identifier";
    public static final String COUNTRY                          = "country";
    public static final String LOCALE                           = "locale";

    public static final String DEVICE                           = "device";
    public static final String DEVICE_MODEL                     = "deviceModel";
    public static final String OS                               = "operatingSystem";
    public static final String OS_VERSION                       = "operatingSystemVersion";
    public static final String ASPECT_RATIO_DEVICE              = "aspectRatio";
    public static final String ASPECT_RATIO_DEVICE_WIDTH        = "width";
    public static final String ASPECT_RATIO_DEVICE_HEIGHT       = "height";
    public static final String RESOLUTION                       = "resolution";

    public static final String SDK_IDENTIFIER                   = "sdkIdentifier";
    public static final String CLICK_ID                         = "clickId";
    /**
     * A fixed value rather than a key name; it pairs with SDK_IDENTIFIER, as VALUE_OS pairs with
     * OS.
     */
    public static final String VALUE_SDK_IDENTIFIER             = "android-sdk_2.0.0";
    public static final String VALUE_OS                         = "android";
    public static final String FIRST_BOOTUP                     = "firstBootup";
}
