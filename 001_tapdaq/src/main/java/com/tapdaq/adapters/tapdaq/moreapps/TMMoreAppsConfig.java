/*
 * Holds the text and colour settings for a more-apps screen. Each setting has a default, a getter
 * and a setter that returns the same object, so calls can be chained. The placement prefix also
 * drives getBackfillTag, so changing the prefix changes the backfill tag too. Colours are packed
 * ARGB ints as built by android.graphics.Color. No setter checks its argument, so a null string or
 * any int is kept as given.
 */
package com.tapdaq.adapters.tapdaq.moreapps;

import android.graphics.Color;

import java.util.Locale;

public class TMMoreAppsConfig {

    /**
     * Default prefix; with it getBackfillTag returns "tray-position-backfill".
     */
    private String mPlacementPrefix = "tray-position-";
    private String mHeaderText = "More Apps";
    private String mInstalledButtonText = "Play";

    private int mHeaderTextColor = Color.WHITE;
    /**
     * Color.rgb builds an opaque colour (alpha 255) from three 0-255 channels.
     */
    private int mHeaderColor = Color.rgb(51, 60, 72);
    private int mHeaderCloseButtonColor = Color.WHITE;
    private int mBackgroundColor = Color.WHITE;

    private int mAppNameColor = Color.BLACK;
    /**
     * The installed-app button below starts with the same value, but the two colours are stored
     * and set separately.
     */
    private int mAppButtonColor = Color.rgb(0, 168, 255);
    private int mAppButtonTextColor = Color.WHITE;

    private int mInstalledAppButtonColor = Color.rgb(0, 168, 255);
    private int mInstalledAppButtonTextColor = Color.WHITE;

    public String getPlacementPrefix() {
        return mPlacementPrefix;
    }

    public String getBackfillTag() {
        // Locale.ENGLISH keeps the output the same whatever the device locale. With the default
        // prefix the result is "tray-position-backfill", and a null prefix gives "nullbackfill",
        // because %s formats null as the text "null".
        return String.format(Locale.ENGLISH, "%sbackfill", getPlacementPrefix());
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public String getInstalledButtonText() {
        return mInstalledButtonText;
    }

    public int getHeaderTextColor() {
        return mHeaderTextColor;
    }

    public int getHeaderColor() {
        return mHeaderColor;
    }

    public int getHeaderCloseButtonColor() {
        return mHeaderCloseButtonColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getAppNameColor() {
        return mAppNameColor;
    }

    public int getAppButtonColor() {
        return mAppButtonColor;
    }

    public int getAppButtonTextColor() {
        return mAppButtonTextColor;
    }

    public int getInstalledAppButtonColor() {
        return mInstalledAppButtonColor;
    }

    public int getInstalledAppButtonTextColor() {
        return mInstalledAppButtonTextColor;
    }

    /**
     * Setters return this so a whole config can be built in one chained expression, e.g. new
     * TMMoreAppsConfig().setHeaderText(text).setHeaderColor(color).
     */
    public TMMoreAppsConfig setPlacementPrefix(String prefix) {
        mPlacementPrefix = prefix;
        return this;
    }

    public TMMoreAppsConfig setHeaderText(String text) {
        mHeaderText = text;
        return this;
    }

    public TMMoreAppsConfig setInstalledButtonText(String text) {
        mInstalledButtonText = text;
        return this;
    }

    public TMMoreAppsConfig setHeaderTextColor(int color) {
        mHeaderTextColor = color;
        return this;
    }

    public TMMoreAppsConfig setHeaderColor(int color) {
        mHeaderColor = color;
        return this;
    }

    public TMMoreAppsConfig setHeaderCloseButtonColor(int color) {
        mHeaderCloseButtonColor = color;
        return this;
    }

    public TMMoreAppsConfig setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public TMMoreAppsConfig setAppNameColor(int color) {
        mAppNameColor = color;
        return this;
    }

    public TMMoreAppsConfig setAppButtonColor(int color) {
        mAppButtonColor = color;
        return this;
    }

    public TMMoreAppsConfig setAppButtonTextColor(int color) {
        mAppButtonTextColor = color;
        return this;
    }

    public TMMoreAppsConfig setInstalledAppButtonColor(int color) {
        mInstalledAppButtonColor = color;
        return this;
    }

    public TMMoreAppsConfig setInstalledAppButtonTextColor(int color) {
        mInstalledAppButtonTextColor = color;
        return this;
    }
}
