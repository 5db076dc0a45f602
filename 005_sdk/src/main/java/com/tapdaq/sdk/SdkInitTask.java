/*
 * A Runnable that initializes the SDK in order. It gets the advertising id, builds SdkParams from
 * display, locale and stored preference data, and persists the settings and config. It then sends
 * a bootup analytics event, switches the SDK from initializing to initialized, and starts loading
 * ad queues. When no advertising id can be obtained it returns at once, and none of the later
 * steps run.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

class SdkInitTask implements Runnable {

    private final AnalyticsTrackerApi analyticsTracker = new AnalyticsTracker();
    private final TapdaqHelper storage = new TapdaqHelper();
    private final String applicationId;
    private final String clientKey;
    private final Context context;

    /**
     * Greatest common divisor of height and width, computed on first use and shared by both scaled
     * dimensions.
     */
    private Integer pixelDivisor;

    SdkInitTask(String applicationId, String clientKey, Context context) {
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = context;
    }

    @Override
    public void run() {
        String advertisingID = storage.getAdvertisingId(context);
        if (advertisingID == null) {
            // Early return: settings are not set and the initializing and initialized flags stay
            // unchanged.
            return;
        }

        initSdk(applicationId, clientKey, advertisingID, context);
        // Persisting follows initSdk so the newly built settings are the ones saved.
        Tapdaq.tapdaq().persistSettings();
        Tapdaq.tapdaq().persistConfig();

        Log.i("TAPDAQ", "Initializing Tapdaq. Version=android-sdk_2.5.0");

        // The boolean result is ignored; initialization continues whether or not the bootup event
        // was accepted.
        analyticsTracker.trackBootup();
        // Initializing is cleared and initialized marked before queues start loading.
        Tapdaq.tapdaq().clearInitializing();
        Tapdaq.tapdaq().markInitialized();
        Tapdaq.tapdaq().loadQueues(context);
    }

    private void initSdk(String applicationId, String clientKey, String advertisingID, Context context) {
        Tapdaq.tapdaq().setSettings(new SdkParams(
                applicationId,
                clientKey,
                advertisingID,
                getDensityScale(context),
                getCountryCode(context),
                getLanguageCode(context),
                getOsVersion(),
                storage.getFrequencyCapExpiration(context),
                getScaledHeight(context),
                getScaledWidth(context),
                storage.isFirstBootup(context),
                isTallScreen()));
    }

    /**
     * Buckets only the pixel height, so orientation changes the result: 600 gives "1.0", 1080
     * gives "2.0" and 1920 gives "3.0".
     */
    private String getDensityScale(Context context) {
        int height = context.getResources().getDisplayMetrics().heightPixels;

        if (height <= 600) {
            return "1.0";
        } else if (height <= 900) {
            return "1.5";
        } else if (height <= 1200) {
            return "2.0";
        } else {
            return "3.0";
        }
    }

    private String getOsVersion() {
        // Keeps only digits and dots, e.g. "8.0-beta" becomes "8.0". A release string with no
        // digits or dots becomes "1.0".
        String version = android.os.Build.VERSION.RELEASE.replaceAll("[^\\d.]", "");
        if (version.length() < 1) {
            version = "1.0";
        }

        return version;
    }

    private String getCountryCode(Context context) {
        // From API 24 the first locale of the configuration's list is used, and an empty list
        // gives "". Older levels read the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (context.getResources().getConfiguration().getLocales().size() > 0) {
                return context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                return "";
            }
        } else {
            return context.getResources().getConfiguration().locale.getCountry();
        }
    }

    private String getLanguageCode(Context context) {
        // Reads the single configuration locale on every API level, unlike getCountryCode.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Divides by the shared gcd: 1920 by 1080 pixels gives gcd 120, so height 16 and width 9.
     */
    private Integer getScaledHeight(Context context) {
        computePixelDivisor(context);
        int height = context.getResources().getDisplayMetrics().heightPixels;

        return height / pixelDivisor;
    }

    private Integer getScaledWidth(Context context) {
        computePixelDivisor(context);
        int width = context.getResources().getDisplayMetrics().widthPixels;

        return width / pixelDivisor;
    }

    /**
     * Ratio of height to width in doubles; a 1920-by-1080 portrait screen gives about 1.78, which
     * is then compared with the threshold.
     */
    public boolean isTallScreen() {
        double width = context.getResources().getDisplayMetrics().widthPixels;
        double height = context.getResources().getDisplayMetrics().heightPixels;
        double aspectRatio = height / width;

        return aspectRatio > DeviceConstants.ASPECT_RATIO_THRESHOLD;
    }

    /**
     * Lazy, so whichever of the two scaled getters runs first computes the divisor and the other
     * reuses it.
     */
    private void computePixelDivisor(Context context) {
        if (pixelDivisor == null) {
            pixelDivisor = storage.gcd(context.getResources().getDisplayMetrics().heightPixels,
                    context.getResources().getDisplayMetrics().widthPixels);
        }
    }
}
