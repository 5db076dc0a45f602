/*
 * Runnable that finishes SDK start-up after Tapdaq.initialize hands it to storage.execute. It
 * reads the stored device user id and stops if there is none. Otherwise it gathers screen, locale
 * and OS data into an InitParams on the Tapdaq singleton, persists params and config, and sends
 * the bootup event. It then moves the singleton from initializing to initialized and restores the
 * ad queues. The order matters: trackBootup reads the init params set just before it, and
 * markInitialized clears the first-bootup flag only after that event has reported it.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

class SdkInitializer implements Runnable {
    private final String appId;
    private final String clientKey;
    private final Context context;

    /**
     * Null until computeScale runs. The height and width getters share it, so the scale factor is
     * looked up only once per initializer.
     */
    private Integer scale;
    private final AnalyticsTracker analytics = new DefaultAnalyticsTracker();
    private final StorageHelper storage = new StorageHelper();

    SdkInitializer(String appId, String clientKey, Context context) {
        this.appId = appId;
        this.clientKey = clientKey;
        this.context = context;
    }

    @Override
    public void run() {
        String deviceUserId = storage.getDeviceUserId(context);
        if (deviceUserId == null) {
            return;
        }
        // Credentials come from the constructor, not from storage, while the user id comes from
        // storage.
        initializeTapdaq(appId, clientKey, deviceUserId, context);
        Tapdaq.tapdaq().persistInitParams();
        Tapdaq.tapdaq().persistConfig();
        Log.i("TAPDAQ", "Initializing Tapdaq. Version=android-sdk_2.5.2");
        analytics.trackBootup();
        Tapdaq.tapdaq().resetInitializing();
        Tapdaq.tapdaq().markInitialized();
        Tapdaq.tapdaq().restoreQueues(context);
    }


    private void initializeTapdaq(String appId, String clientKey, String deviceUserId, Context context) {
        Tapdaq.tapdaq().setInitParams(
                new InitParams(
                        appId,
                        clientKey,
                        deviceUserId,
                        getScreenDensity(context),
                        getCountryCode(context),
                        getLanguageCode(context),
                        getOsVersion(),
                        storage.isFirstBootup(context),
                        getScreenHeightDp(context),
                        getScreenWidthDp(context),
                        storage.getFrequencyCapResetDate(context),
                        isTallScreen()));
    }

    /**
     * Despite the name, the value is bucketed by pixel height alone: 480 px gives "1.0", 800 gives
     * "1.5", 1100 gives "2.0" and 1920 gives "3.0".
     */
    private String getScreenDensity(Context context) {
        int pixelValue = context.getResources().getDisplayMetrics().heightPixels;
        if (pixelValue <= 600) return "1.0";
        if (pixelValue <= 900) return "1.5";
        if (pixelValue <= 1200) return "2.0";
        return "3.0";
    }

    private String getOsVersion() {
        String operatingSystem = Build.VERSION.RELEASE;
        // Only digits and dots are kept, so "8.0-beta" becomes "8.0". A release string with no
        // digits ends up empty and falls back to "1.0".
        operatingSystem = operatingSystem.replaceAll("[^\\d.]", "");
        if (operatingSystem.length() < 1) {
            operatingSystem = "1.0";
        }
        return operatingSystem;
    }

    private String getCountryCode(Context context) {
        String countryCode = null;
        // From API 24 the first entry of the locale list is used, and an empty list gives "".
        // Older releases read the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (context.getResources().getConfiguration().getLocales().size() > 0) {
                countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = "";
            }
        } else {
            //noinspection deprecation
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        return countryCode;
    }

    private String getLanguageCode(Context context) {
        // Unlike the country code, this reads the deprecated locale field on every API level.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    private Integer getScreenHeightDp(Context context) {
        computeScale(context);
        // Integer division truncates: 1920 px with a scale of 3 gives 640, and 2000 with 3 gives
        // 666.
        return context.getResources().getDisplayMetrics().heightPixels / scale;
    }

    private Integer getScreenWidthDp(Context context) {
        computeScale(context);
        return context.getResources().getDisplayMetrics().widthPixels / scale;
    }

    public boolean isTallScreen() {
        int widthPx = context.getResources().getDisplayMetrics().widthPixels;
        int heightPx = context.getResources().getDisplayMetrics().heightPixels;
        // Heights and widths are divided as doubles, so 2160 by 1080 gives 2.0, which is then
        // compared with the threshold. A zero width gives Infinity rather than throwing.
        double value = (double)heightPx/(double)widthPx;
        return value > ScreenThresholds.tallScreenRatio;
    }


    private void computeScale(Context context) {
        // Only the first call asks StorageHelper for a factor; later calls reuse the cached value.
        if (scale == null) {
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            scale = storage.getScaleFactor(height, width);
        }
    }
}
