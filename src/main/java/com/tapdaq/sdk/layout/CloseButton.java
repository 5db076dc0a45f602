/*
 * Draws a close control by hand in onDraw, over a transparent background. The constructors fix the
 * padding and stroke width from the requested size. setColor picks the cross colour and a backing
 * grey. onDraw lays both out from the view's actual size.
 */
package com.tapdaq.sdk.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A cross ("X") in one colour on a solid circle of a contrasting grey, so that it shows on any
 * page. The cross is inset by the padding on every side (a quarter of the smaller side unless
 * given), but never by more than a third of the smaller side, so it stays a cross inside the button.
 */
@SuppressLint({"ViewConstructor", "AppCompatCustomView"})
public class CloseButton extends Button {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBacking = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mPadding;

    public CloseButton(Context context, int width, int height) {
        this(context, width, height, Math.min(width, height) / 4);
    }

    public CloseButton(Context context, int width, int height, int padding) {
        super(context);
        mPadding = padding;
        setBackgroundColor(Color.TRANSPARENT);
        setMinimumWidth(width);
        setMinimumHeight(height);
        mPaint.setStyle(Paint.Style.STROKE);
        // A tenth of the smaller side, but at least 2 px: 48 x 48 gives 4.8 px, and 10 x 10 gives
        // 2.
        mPaint.setStrokeWidth(Math.max(2f, Math.min(width, height) / 10f));
        setColor(Color.WHITE);
    }

    /**
     * The backing is dark grey under a light cross, light grey under a dark one.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
        // The weights add up to 1000, so 128000 means a weighted brightness of 128 out of 255.
        // White scores 255000 and gets dark grey; pure red scores 76245 and gets light grey. Alpha
        // is ignored.
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
        mBacking.setColor(light ? Color.DKGRAY : Color.LTGRAY);
        // Redraws, so a colour set after layout shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight());
        // The circle uses the smaller side, while the cross below spans the full width and height
        // less the padding.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, mBacking);
        // Capped against the drawn size, not the requested one: a padding of 20 on a 48 px view
        // draws the cross from 16 to 32.
        int padding = Math.min(mPadding, size / 3);
        int right = getWidth() - padding;
        int bottom = getHeight() - padding;
        canvas.drawLine(padding, padding, right, bottom, mPaint);
        canvas.drawLine(right, padding, padding, bottom, mPaint);
    }
}
