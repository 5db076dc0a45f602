/*
 * Holds the text and colour settings for a "more apps" screen. Each field starts at a fixed
 * default and is replaced through setters that return the same object, so calls can be chained.
 * The backfill tag is rebuilt from the placement prefix on every call, so it follows later prefix
 * changes.
 */
package com.tapdaq.sdk.moreapps;

import android.graphics.Color;

import java.util.Locale;

public class TMMoreAppsConfig
{
    public String getPlacementPrefix() { return mPlacementPrefix; }

    /**
     * Appends "backfill" to the current prefix, so the default "tray-position-" gives
     * "tray-position-backfill". The fixed English locale keeps the result independent of the
     * device locale, and a null prefix would give "nullbackfill".
     */
    public String getBackfillTag() {
        return String.format(Locale.ENGLISH, "%sbackfill", getPlacementPrefix());
    }

    public String getHeaderText()
    {
        return mHeaderText;
    }
    public String getInstalledButtonText()
    {
        return mInstalledButtonText;
    }

    public int getHeaderTextColor()
    {
        return mHeaderTextColor;
    }
    public int getHeaderColor()
    {
        return mHeaderColor;
    }
    public int getHeaderCloseButtonColor()
    {
        return mHeaderCloseButtonColor;
    }
    public int getBackgroundColor()
    {
        return mBackgroundColor;
    }
    public int getAppNameColor()
    {
        return mAppNameColor;
    }
    public int getAppButtonColor()
    {
        return mAppButtonColor;
    }
    public int getAppButtonTextColor()
    {
        return mAppButtonTextColor;
    }
    public int getInstalledAppButtonColor()
    {
        return mInstalledAppButtonColor;
    }
    public int getInstalledAppButtonTextColor()
    {
        return mInstalledAppButtonTextColor;
    }

    /**
     * These defaults apply until a setter replaces them; colours are packed ARGB ints as used by
     * android.graphics.Color.
     */
    private String mPlacementPrefix = "tray-position-";
    private String mHeaderText = "More Apps";
    private String mInstalledButtonText = "Play";
    private int mHeaderTextColor = Color.WHITE;
    /**
     * Color.rgb sets alpha to 255, so these defaults are fully opaque like the WHITE and BLACK
     * constants.
     */
    private int mHeaderColor = Color.rgb(51, 60, 72);
    private int mHeaderCloseButtonColor = Color.WHITE;
    private int mBackgroundColor = Color.WHITE;
    private int mAppNameColor = Color.BLACK;
    private int mAppButtonColor = Color.rgb(0, 168, 255);
    private int mAppButtonTextColor = Color.WHITE;
    /**
     * Installed buttons default to the same blue as ordinary app buttons, so both look alike
     * unless one is changed.
     */
    private int mInstalledAppButtonColor = Color.rgb(0, 168, 255);
    private int mInstalledAppButtonTextColor = Color.WHITE;

    /**
     * Stores the value as given with no checks; returning this allows chains such as
     * setHeaderText("Games").setHeaderColor(Color.BLACK).
     */
    public TMMoreAppsConfig setPlacementPrefix(String prefix)
    {
        this.mPlacementPrefix = prefix;
        return this;
    }

    public TMMoreAppsConfig setHeaderText(String text)
    {
        this.mHeaderText = text;
        return this;
    }
    public TMMoreAppsConfig setInstalledButtonText(String text)
    {
        this.mInstalledButtonText = text;
        return this;
    }

    /**
     * Any int is accepted and read as ARGB, so a value with a zero alpha byte, such as 0x00A8FF,
     * would be fully transparent.
     */
    public TMMoreAppsConfig setHeaderTextColor(int color)
    {
        mHeaderTextColor = color;
        return this;
    }
    public TMMoreAppsConfig setHeaderColor(int headerColor)
    {
        mHeaderColor = headerColor;
        return this;
    }
    public TMMoreAppsConfig setHeaderCloseButtonColor(int color)
    {
        mHeaderCloseButtonColor = color;
        return this;
    }
    public TMMoreAppsConfig setBackgroundColor(int color)
    {
        mBackgroundColor = color;
        return this;
    }
    public TMMoreAppsConfig setAppNameColor(int color)
    {
        mAppNameColor = color;
        return this;
    }
    public TMMoreAppsConfig setAppButtonColor(int color)
    {
        mAppButtonColor = color;
        return this;
    }
    public TMMoreAppsConfig setAppButtonTextColor(int color)
    {
        mAppButtonTextColor = color;
        return this;
    }
    public TMMoreAppsConfig setInstalledAppButtonColor(int color)
    {
        mInstalledAppButtonColor = color;
        return this;
    }
    public TMMoreAppsConfig setInstalledAppButtonTextColor(int color)
    {
        mInstalledAppButtonTextColor = color;
        return this;
    }
}
