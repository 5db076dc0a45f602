/*
 * Two TextViews stacked in a vertical LinearLayout. populate fills them from a TDMediatedNativeAd,
 * and clear empties them, so one layout can show one ad after another.
 */
package com.tapdaq.sdk.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;

/**
 * A plain template for a mediated native ad: its title over its text, on white.
 */
public class NativeAdTemplateLayout extends LinearLayout {

    private final TextView mTitle;
    private final TextView mBody;

    public NativeAdTemplateLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        mTitle = new TextView(context);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        addView(mTitle);
        mBody = new TextView(context);
        addView(mBody);
    }

    public void populate(TDMediatedNativeAd ad) {
        // Each call replaces both texts, so nothing from an earlier ad stays.
        mTitle.setText(ad.getTitle());
        mBody.setText(ad.getBody());
    }

    public void clear() {
        mTitle.setText("");
        mBody.setText("");
    }
}
