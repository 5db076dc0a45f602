/*
 * A Button whose background setColor replaces with a GradientDrawable; until setColor is called,
 * the button keeps the default background.
 */
package com.tapdaq.sdk.layout;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/**
 * A button filled with one colour in slightly rounded corners.
 */
public class RectButton extends Button {

    public RectButton(Context context) {
        super(context);
    }

    public void setColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // 4 dp, so at density 3.0 the corners are 12 px. Each call builds a new drawable.
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }
}
