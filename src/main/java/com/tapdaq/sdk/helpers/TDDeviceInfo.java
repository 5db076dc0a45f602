/*
 * Static reads of the device for the SDK's requests. Nothing is cached: each call asks Resources,
 * Build or Play services again. The two retrieve calls contact Play services and block, while
 * getAdvertisementId only reads a value kept in Storage.
 */
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tapdaq.sdk.storage.Storage;

import java.util.Locale;

/**
 * What the SDK reports about the device: screen, locale, OS version and advertising id.
 */
public class TDDeviceInfo {

    public static boolean isDevicePortrait(Context context) {
        // Anything that isn't landscape, including an undefined orientation, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A screen whose long side is more than ScaleConstants.ratio times its short side. */
    public static boolean getIsSlim(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        double shortSide = Math.min(metrics.heightPixels, metrics.widthPixels);
        // The shortSide check keeps a zero dimension from causing a division by zero. A 1080 x
        // 2160 screen gives 2.0, which is then compared with the ratio.
        return shortSide > 0 && longSide / shortSide > ScaleConstants.ratio;
    }

    /** Blocking: call it off the main thread. Null when Play services can't tell. */
    public static String retrieveAdvertisementId(Context context) {
        try {
            // Catching Throwable also turns Errors, such as a missing Play services class, into a
            // logged null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Throwable throwable) {
            TLog.error("Something went wrong while getting advertisement id!", throwable);
            return null;
        }
    }

    /** Blocking, as retrieveAdvertisementId. False when Play services can't tell. */
    public static boolean retrieveLimitAdTracking(Context context) {
        try {
            // Fetches the info again rather than reusing the id call's result, so asking for both
            // blocks twice.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Throwable throwable) {
            TLog.error("Something went wrong while getting limit ad tracking!", throwable);
            return false;
        }
    }

    /** The display's width in pixels. */
    public static int getWidth(Context context) {
        return TMDevice.getWidth(context);
    }

    public static int getHeight(Context context) {
        return TMDevice.getHeight(context);
    }

    /** The id that the init task stored. */
    public static String getAdvertisementId(Context context) {
        // Doesn't block, and doesn't call Play services.
        return new Storage(context).getString("AdvertisementID");
    }

    public static String getCountry(Context context) {
        Locale locale = getDeviceLocale(context);
        // Lower-casing with Locale.ENGLISH keeps the result from changing with the device's
        // language, for example under a Turkish default locale. A missing locale gives "".
        return locale == null ? "" : locale.getCountry().toLowerCase(Locale.ENGLISH);
    }

    public static String getLocale(Context context) {
        Locale locale = getDeviceLocale(context);
        // getLanguage gives only the language code, for example "en", without the country.
        return locale == null ? "" : locale.getLanguage();
    }

    private static Locale getDeviceLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The first entry of the user's locale list, or null when the list is empty.
        return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
    }

    /** The release's digits and dots, for example "8.0.0" for "8.0.0-beta"; "1.0" when none. */
    public static String getAndroidVersion() {
        // A release with no digits, say "X", strips to "" and so reports "1.0". A null release is
        // treated the same way.
        String version = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.replaceAll("[^\\d.]", "");
        return version.isEmpty() ? "1.0" : version;
    }

    /** A density bucket from the pixel height. */
    public static String getResolution(Context context) {
        // Buckets by height only, whatever the orientation: 800 px gives "1.5", and 1920 px gives
        // "3.0".
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (height <= 600) return "1.0";
        if (height <= 900) return "1.5";
        if (height <= 1200) return "2.0";
        return "3.0";
    }

    public static int getAspectRatioHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1920 x 1080 display has gcd 120, giving 16 here and 9 from getAspectRatioWidth.
        return metrics.heightPixels / gcd(metrics.heightPixels, metrics.widthPixels);
    }

    public static int getAspectRatioWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / gcd(metrics.heightPixels, metrics.widthPixels);
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm. For 1920 and 1080 the second argument runs 1080, 840, 240, 120, 0,
        // giving 120. When both sides are 0 it returns 1, so the divisions above never divide by
        // zero.
        return b == 0 ? Math.max(a, 1) : gcd(b, a % b);
    }
}
