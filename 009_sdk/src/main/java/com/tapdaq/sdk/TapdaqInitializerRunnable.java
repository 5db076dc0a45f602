/*
 * Runs the SDK's initialization off the UI thread. It reads the advertising id, builds
 * TapdaqProperties from display metrics and locale, and has the Tapdaq singleton persist
 * properties and config. It then calls service.bootUp until that succeeds, and only afterwards
 * marks the SDK initialized and starts the queues. If no advertising id can be obtained, it
 * returns before writing anything.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.util.Log;

class TapdaqInitializerRunnable implements Runnable {

    private final TapdaqAnalyticsService service;
    private final TapdaqHelper tapdaqHelper;
    private final Context context;
    private final String applicationId;
    private final String clientKey;
    /**
     * Lazily computed by setGreatestCommonFactor and then reused by both aspect-ratio getters.
     */
    private Integer greatestCommonFactor;

    TapdaqInitializerRunnable(TapdaqAnalyticsService service, TapdaqHelper tapdaqHelper, String applicationId, String clientKey, Context context) {
        this.service = service;
        this.tapdaqHelper = tapdaqHelper;
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = context;
    }

    @Override
    public void run() {
        // getAdvertisementId returns null when called on the main thread, so this runnable only
        // gets past this point on a background thread.
        String idfa = tapdaqHelper.getAdvertisementId(context);
        if (idfa == null) {
            return;
        }
        // Properties are updated first because the two write calls that follow persist the
        // singleton's current state.
        updateProperties(applicationId, clientKey, idfa, context);
        Tapdaq.tapdaq().writePropertiesToSharedPreferences();
        Tapdaq.tapdaq().writeConfigToSharedPreferences();
        // Sleeps 10 seconds between bootUp attempts with no limit. An interrupt restores the flag
        // and ends the runnable without marking the SDK initialized.
        boolean initializationSuccessful = service.bootUp();
        // The loop retries bootUp every 10 seconds with no limit. An interrupt restores the flag and
        // ends the runnable.
        while (!initializationSuccessful) {
            Log.i("TAPDAQ", "Retrying initialization of tapdaq (will repeat every 10 seconds)");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Log.e("TAPDAQ", "Initialization thread was interrupted!)");
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            initializationSuccessful = service.bootUp();
        }
        // Reached only once bootUp has returned true.
        Tapdaq.tapdaq().setHasBeenInitialized();
        Tapdaq.tapdaq().initiateQueues(context);
    }

    private void updateProperties(String applicationId, String clientKey, String idfa, Context context) {
        Tapdaq.tapdaq().updateProperties(new TapdaqProperties(applicationId, clientKey, idfa, getResolution(context), getCountry(context), getLocale(context), getAndroidVersion(), tapdaqHelper.getFrequencyExpiration(context), getAspectRatioHeight(context), getAspectRatioWidth(context), tapdaqHelper.getIsFirstBootup(context), getIsSlim()));
    }

    /**
     * Picks the first bucket whose height limit is at least heightPixels. Only height is used, so
     * the result changes with device rotation.
     */
    private String getResolution(Context context) {
        int height = context.getResources().getDisplayMetrics().heightPixels;

        if (height <= TapdaqScreenProperties.MDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.MDPI_RATIO;
        } else if (height <= TapdaqScreenProperties.HDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.HDPI_RATIO;
        } else if (height <= TapdaqScreenProperties.XHDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.XHDPI_RATIO;
        } else {
            return TapdaqScreenProperties.XXHDPI_RATIO;
        }
    }

    private String getAndroidVersion() {
        return "1.0";
    }

    private String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * With 1080×1920 (width × height) the shared factor is 120, giving height 1920 / 120 = 16 and
     * width 1080 / 120 = 9.
     */
    private Integer getAspectRatioHeight(Context context) {
        setGreatestCommonFactor(context);
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return height / greatestCommonFactor;
    }

    private Integer getAspectRatioWidth(Context context) {
        setGreatestCommonFactor(context);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return width / greatestCommonFactor;
    }

    /**
     * Height over width is compared strictly; for example 1920 / 1080 ≈ 1.78 counts as slim only
     * if it exceeds FAT_VS_SLIM_RATIO_THRESHOLD.
     */
    public boolean getIsSlim() {
        double width = context.getResources().getDisplayMetrics().widthPixels;
        double height = context.getResources().getDisplayMetrics().heightPixels;

        double ratio = height / width;

        return ratio > TapdaqScreenProperties.FAT_VS_SLIM_RATIO_THRESHOLD;
    }

    /**
     * Argument order does not affect the result of Euclid's algorithm; the value is computed once
     * per runnable instance.
     */
    private void setGreatestCommonFactor(Context context) {
        if (greatestCommonFactor == null) {
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;

            greatestCommonFactor = tapdaqHelper.getGreatestCommonFactor(height, width);
        }
    }
}
