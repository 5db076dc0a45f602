/*
 * Static helpers that read device, app, locale, display, time zone and identifier details from
 * Android's Build constants, Context resources, system services and storage, each computing its
 * value on the spot, mostly as a string. Several members come in pairs that return the same value
 * as a string and as a number. The locale and display-size readers branch on the API level to use
 * the newer framework calls where available. The only persisted state is the device ID, which
 * getDeviceID generates once and keeps under "DEVICE_ID" so later calls return the same value.
 */
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TMDevice {

	private static String mAdvertisingID;
	private static boolean mLimitAdTracking;

	public static String getApplicationName(Context ctx) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * The prefix test is case-sensitive: manufacturer "Google" with model "Pixel 5" gives "Google
	 * Pixel 5", while model "Google Pixel" is returned as is.
	 */
	public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public static String getDeviceOS() {
		return String.format(Locale.ENGLISH, "Android %s", android.os.Build.VERSION.RELEASE);
	}

	public static int getDeviceApiVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static String getDeviceOSVersion() {
		return String.format(Locale.ENGLISH, "%s", android.os.Build.VERSION.RELEASE);
	}

	public static String getDeviceAPI() {
		return String.format(Locale.ENGLISH, "%s", android.os.Build.VERSION.SDK_INT);
	}

	public static String getDeviceCodename() {
		return android.os.Build.DEVICE;
	}

	/**
	 * From API 24 the first locale of the configuration's list is used, and an empty list gives
	 * ""; older releases read the single configuration locale.
	 */
	public static String getCountry(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (ctx.getResources().getConfiguration().getLocales().size() > 0) {
				return ctx.getResources().getConfiguration().getLocales().get(0).getCountry();
			}
			return "";
		} else {
			return ctx.getResources().getConfiguration().locale.getCountry();
		}
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Joins language and country with an underscore, e.g. "en" and "GB" give "en_GB"; an empty
	 * country still leaves the trailing underscore, as in "en_".
	 */
	public static String getLocale(Context context) {
		String lang = "";
		String country = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& context.getResources().getConfiguration().getLocales().size() > 0) {
			lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
			country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
			return String.format(Locale.getDefault(), "%s_%s", lang, country);
		}
		lang = context.getResources().getConfiguration().locale.getLanguage();
		country = context.getResources().getConfiguration().locale.getCountry();
		return String.format(Locale.getDefault(), "%s_%s", lang, country);
	}

	public static String getDeviceScale(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return Float.toString(metrics.density);
	}

	public static float getDeviceScaleAsFloat(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return metrics.density;
	}

	public static String getDeviceDensity(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Scale factor times the 160 dpi baseline, truncated: density 2.625 gives 420;
		// getDeviceDPI computes the same value.
		final int density = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		return Integer.toString(density);
	}

	/**
	 * Returns the raw Configuration orientation constant, not a boolean, so callers compare it
	 * with ORIENTATION_PORTRAIT.
	 */
	public static int isDevicePortrait(Context ctx) {
		return ctx.getResources().getConfiguration().orientation;
	}

	public static String getDeviceOrientation(Context context) {
		// Every value other than portrait, including an undefined orientation, is reported as
		// "landscape".
		if (TMDevice.isDevicePortrait(context) == Configuration.ORIENTATION_PORTRAIT) {
			return "portrait";
		}
		return "landscape";
	}

	/**
	 * Falls back to "1.0" only when the package lookup throws; a package with no version name
	 * returns null.
	 */
	public static String getBundleVersion(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			TLog.warning(e.toString());
		}

		return "1.0";
	}

	public static String getBundleID(Context ctx) {
		return ctx.getPackageName();
	}

	public static String getTimeZone() {
		final long offset = TMDevice.getTimezoneOffset();
		// Whole hours, signed and in two digits: 1 gives "GMT+01:00", -5 "GMT-05:00".
		return String.format(Locale.ENGLISH, "GMT%+03d:00", offset);
	}

	/**
	 * Takes the zone's offset at the current instant, so daylight saving is included.
	 */
	public static long getTimezoneOffset() {

		Calendar mCalendar = new GregorianCalendar();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		int mGMTOffset = mTimeZone.getOffset(mCalendar.getTime().getTime());

		// The conversion truncates toward zero, so +5:30 (19,800,000 ms) becomes 5 and the half
		// hour is lost in getTimeZone.
		return TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
	}

	/**
	 * Seconds since the epoch, truncated and narrowed from long to int.
	 */
	public static int getCurrentTimestamp() {
		long time = System.currentTimeMillis() / 1000;
		return (int) time;
	}

	public static long getCurrentTimestampInMilli() {
		return System.currentTimeMillis();
	}

	public static String getDeviceMobileNetwork(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	@SuppressWarnings("deprecation")
	public static int getWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		// From API 13 the size comes from Display.getSize; earlier releases use the deprecated
		// per-axis getters, and the other size readers branch the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			return size.x;
		} else {
			return display.getWidth();
		}
	}

	@SuppressWarnings("deprecation")
	public static int getHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			return size.y;
		} else {
			return display.getHeight();
		}
	}

	public static String getDeviceWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			return Integer.toString(size.x);
		} else {
			return Integer.toString(display.getWidth());
		}
	}

	public static String getDeviceHeight(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			return Integer.toString(size.y);
		} else {
			return Integer.toString(display.getHeight());
		}
	}

	public static String getDeviceDPI(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		final int density = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		return Integer.toString(density);
	}

	public static boolean getLimitAdTracking() {
		return mLimitAdTracking;
	}

	public static String getMacAddress(Context ctx) {
		WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress();
	}

	public static String getAndroidID(Context ctx) {

		String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		// With no ANDROID_ID a fresh random UUID is returned, so the value then differs on each
		// call.
		if (android_id == null) {
			return getUUID();
		}

		return android_id;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static String getDeviceID(Context context) {
		StorageBase storage = new Storage(context);
		String id = storage.getString("DEVICE_ID");
		// Only the first call without a stored value generates an ID; it is written back so later
		// calls, through any Context, read the same one.
		if (id == null) {
			id = getUUID();
			storage.putString("DEVICE_ID", id);
		}
		return id;
	}

}
