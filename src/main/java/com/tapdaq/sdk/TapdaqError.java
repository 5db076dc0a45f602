/*
 * Pairs integer error codes with readable message strings for SDK startup, queue, config, HTTP,
 * ad-unit, adapter and per-network failures. Each int code is followed by a String sharing its
 * name plus a _MESSAGE suffix, so a caller can report a failure as a code and text pair. The
 * values are grouped into numeric ranges, so a code's size alone shows which layer raised it. The
 * class holds only static final constants, with no state or methods.
 */
package com.tapdaq.sdk;

@SuppressWarnings("WeakerAccess")
public class TapdaqError {

    /**
     * Tapdaq general errors - range 0 - 99
     */
    public static final int TAPDAQ_NOT_INIITIALISED = 10;
    public static final String TAPDAQ_NOT_INIITIALISED_MESSAGE = "Tapdaq not initialised";
    public static final int TAPDAQ_CREDENTIALS_MISSING = 21;
    /**
     * Codes 21 and 22 both cover failed initialisation input, so they sit in the twenties rather
     * than next to code 10.
     */
    public static final String TAPDAQ_CREDENTIALS_MISSING_MESSAGE = "Invalid Credentials, appid or clientkey missing";
    public static final int TAPDAQ_ACTIVITY_MISSING = 22;
    public static final String TAPDAQ_ACTIVITY_MISSING_MESSAGE = "Activity is null. Unable to initialise";

    /**
     * Tapdaq queue errors
     */
    public static final int FAILED_TO_DOWNLOAD_QUEUES = 30;
    /**
     * Queue errors use the thirties, and config errors the forties below.
     */
    public static final String FAILED_TO_DOWNLOAD_QUEUES_MESSAGE = "Failed to download queues";
    public static final int NO_QUEUES_AVAILABLE = 31;
    public static final String NO_QUEUES_AVAILABLE_MESSAGE = "No queues available";

    /**
     * Tapdaq config errors
     */
    public static final int NO_MEDIATION_CREDENTIALS = 40;
    public static final String NO_MEDIATION_CREDENTIALS_MESSAGE = "No mediation credentials";
    public static final int NO_ADAPTERS_REGISTERED = 41;
    public static final String NO_ADAPTERS_REGISTERED_MESSAGE = "No adapters registered";
    public static final int NETWORKS_FAILED_TO_INITIALISE = 42;
    public static final String NETWORKS_FAILED_TO_INITIALISE_MESSAGE = "Networks failed to initialise";

    /**
     * Tapdaq HTTP request errors
     */
    public static final int HTTP_CONNECTION_ERROR = 50;
    /**
     * The trailing colon and space make this a prefix: detail is meant to be appended, as in "HTTP
     * connection error: " followed by the underlying cause.
     */
    public static final String HTTP_CONNECTION_ERROR_MESSAGE = "HTTP connection error: ";
    public static final int INVALID_SERVER_RESPONSE = 51;
    public static final String INVALID_SERVER_RESPONSE_MESSAGE = "Invalid server response";
    public static final int INTERNET_UNAVAILABLE = 52;
    public static final String INTERNET_UNAVAILABLE_MESSAGE = "Internet unavailable";

    /**
     * Tapdaq AdUnit general errors
     */
    public static final int NO_ADAPTERS_AVAILABLE = 100;
    /**
     * Ad-unit codes start at 100 and climb to 332, so they sit outside the 0 to 99 general range
     * above.
     */
    public static final String NO_ADAPTERS_AVAILABLE_MESSAGE = "No Adapters Available";
    public static final int NO_PLACEMENT_TAG_AVAILABLE = 120;
    public static final String NO_PLACEMENT_TAG_AVAILABLE_MESSAGE = "No Placement Tag Available";
    public static final int NETWORKS_FAILED_TO_LOAD_AD = 130;
    public static final String NETWORKS_FAILED_TO_LOAD_AD_MESSAGE = "Network(s) failed to load ad";
    public static final int NO_AD_LOADED_FOR_PLACEMENT = 200;
    public static final String NO_AD_LOADED_FOR_PLACEMENT_MESSAGE = "No ad has been loaded for placement";
    public static final int NO_AD_AVAILABLE = 300;
    public static final String NO_AD_AVAILABLE_MESSAGE = "No Ad Available";
    public static final int FREQUENCY_CAP_MET = 301;
    /**
     * Code 301 narrows code 300, and its text repeats NO_AD_AVAILABLE_MESSAGE with the reason
     * added.
     */
    public static final String FREQUENCY_CAP_MET_MESSAGE = "No Ad Available. Frequency cap met";
    public static final int TAPDAQ_INTERSTITIAL_MISSING_MANIFEST = 310;
    public static final String TAPDAQ_INTERSTITIAL_MISSING_MANIFEST_MESSAGE = "TMInterstitialActivity missing from AndroidManifest.xml";
    public static final int FAILED_TO_DOWNLOAD_IMAGE = 320;
    /**
     * Media codes follow a digit scheme: the tens digit picks the media (2 for image, 3 for video)
     * and the units digit picks the stage (0 download, 1 cache, 2 invalid cache path). For
     * example, 331 means a video failed to cache.
     */
    public static final String FAILED_TO_DOWNLOAD_IMAGE_MESSAGE = "Failed to download image";
    public static final int FAILED_TO_CACHE_IMAGE = 321;
    public static final String FAILED_TO_CACHE_IMAGE_MESSAGE = "Failed to cache image";
    public static final int FAILED_TO_CACHE_IMAGE_INVALID_PATH = 322;
    public static final String FAILED_TO_CACHE_IMAGE_INVALID_PATH_MESSAGE = "Failed to cache image. Invalid path";
    public static final int FAILED_TO_DOWNLOAD_VIDEO = 330;
    public static final String FAILED_TO_DOWNLOAD_VIDEO_MESSAGE = "Failed to download video";
    public static final int FAILED_TO_CACHE_VIDEO = 331;
    public static final String FAILED_TO_CACHE_VIDEO_MESSAGE = "Failed to cache video";
    public static final int FAILED_TO_CACHE_VIDEO_INVALID_PATH = 332;
    public static final String FAILED_TO_CACHE_VIDEO_INVALID_PATH_MESSAGE = "Failed to cache video. Invalid path";

    /**
     * Tapdaq Adapter errors - range 1000 - 9999
     */
    public static final int ADAPTER_FAILED_TO_LOAD_AD = 1000;
    /**
     * These adapter codes are network-neutral and share the 1000 to 9999 range. Network-specific
     * codes further down start at 10000.
     */
    public static final String ADAPTER_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";
    public static final int ADAPTER_AD_CONFIG_ID_MISSING = 1001;
    public static final String ADAPTER_AD_CONFIG_ID_MISSING_MESSAGE = "Ad config ID missing";
    /**
     * Declaration order is not numeric order: 1100 to 1102 appear before 1010 to 1012. Any
     * ordering must come from the values, not their position here.
     */
    public static final int ADAPTER_SDK_NOT_INITIALISED = 1100;
    public static final String ADAPTER_SDK_NOT_INITIALISED_MESSAGE = "Ad network SDK not initialised";
    public static final int ADAPTER_SDK_FAILED_TO_INITIALISE = 1101;
    public static final String ADAPTER_SDK_FAILED_TO_INITIALISE_MESSAGE = "Ad network SDK failed to initialise";
    public static final int ADAPTER_SDK_TIMED_OUT = 1102;
    public static final String ADAPTER_SDK_TIMED_OUT_MESSAGE = "Ad network SDK initialisation timed out";
    public static final int ADAPTER_BANNER_SIZE_UNAVAILABLE = 1010;
    public static final String ADAPTER_BANNER_SIZE_UNAVAILABLE_MESSAGE = "Banner size unavailable";

    public static final int ADAPTER_SDK_AD_REQUEST_TIMED_OUT = 1011;
    public static final String ADAPTER_SDK_AD_REQUEST_TIMED_OUT_MESSAGE = "Network timed out";

    public static final int ADAPTER_ADTYPE_SUSPENDED = 1012;
    public static final String ADAPTER_ADTYPE_SUSPENDED_MESSAGE = "Network suspended for ad type";

    // AdColony
    public static final int ADCOLONY_FAILED_TO_LOAD_AD = 10000;
    /**
     * Each network gets its own block of a thousand codes, with extra reasons at plus 100. The
     * text matches ADAPTER_FAILED_TO_LOAD_AD_MESSAGE, so only the code tells which network failed.
     */
    public static final String ADCOLONY_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";

    // Chartboost
    public static final int CHARTBOOST_SDK_ERROR = 13000;

    /**
     * Chartboost's base code 13000 has no paired string in this class. The plus-100 sub-code
     * carries a specific reason.
     */
    public static final int CHARTBOOST_WEBVIEW_DISABLED = 13100;
    public static final String CHARTBOOST_WEBVIEW_DISABLED_MESSAGE = "Chartboost Webview disabled";

    // HyprMX
    public static final int HYPRMX_FAILED_TO_LOAD_AD = 15000;
    public static final String HYPRMX_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";

    // InMobi
    public static final int INMOBI_SDK_ERROR = 16000;

    public static final int INMOBI_INVALID_AD_ID = 16100;
    /**
     * Code 16100 uses InMobi's plus-100 slot for a malformed ad ID, apart from the base 16000.
     */
    public static final String INMOBI_INVALID_AD_ID_MESSAGE = "Invalid ad ID. Must a number";

    // Kiip
    public static final int KIIP_POPTART_NULL = 23000;
    /**
     * The Kiip block at 23000 is declared before MoPub's 17000, so the blocks are not in numeric
     * order.
     */
    public static final String KIIP_POPTART_NULL_MESSAGE = "Successful moment but no reward to give.";

    // MoPub
    public static final int MOPUB_SDK_ERROR = 17000;

    // Receptiv
    public static final int RECEPTIV_FAILED_TO_LOAD_AD = 19000;
    public static final String RECEPTIV_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";

    // Tapjoy
    public static final int TAPJOY_NO_CONTENT = 20100;
    /**
     * Tapjoy defines only a plus-100 sub-code here, with no base code in its 20000 block.
     */
    public static final String TAPJOY_NO_CONTENT_MESSAGE = "No content returned";

    // UnityAds
    public static final int UNITYADS_FAILED_TO_LOAD_AD = 21000;
    public static final String UNITYADS_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";
    public static final int UNITYADS_PLACEMENT_STATE_DISABLED = 21100;
    /**
     * UnityAds placement states take consecutive codes 21100, 21101 and 21102, each naming the
     * placement state that blocked the load.
     */
    public static final String UNITYADS_PLACEMENT_STATE_DISABLED_MESSAGE = "Placement state Disabled";
    public static final int UNITYADS_PLACEMENT_STATE_NO_FILL = 21101;
    public static final String UNITYADS_PLACEMENT_STATE_NO_FILL_MESSAGE = "Placement state No Fill";
    public static final int UNITYADS_PLACEMENT_STATE_UNAVAILABLE = 21102;
    public static final String UNITYADS_PLACEMENT_STATE_UNAVAILABLE_MESSAGE = "Placement state Unavailable";

    // Vungle
    public static final int VUNGLE_FAILED_TO_LOAD_AD = 22000;
    /**
     * Vungle reuses the shared "Failed to load ad" text, like AdColony, HyprMX, Receptiv and
     * UnityAds. Callers that need the network must read the code.
     */
    public static final String VUNGLE_FAILED_TO_LOAD_AD_MESSAGE = "Failed to load ad";

}
