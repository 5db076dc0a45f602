package com.tapdaq.sdk.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A cross ("X") in one colour, drawn across the button inset by the padding on every side (a
 * quarter of the smaller side unless given).
 */
@SuppressLint({"ViewConstructor", "AppCompatCustomView"})
public class CloseButton extends Button {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
        mPaint.setStrokeWidth(Math.max(2f, Math.min(width, height) / 10f));
        mPaint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int right = getWidth() - mPadding;
        int bottom = getHeight() - mPadding;
        canvas.drawLine(mPadding, mPadding, right, bottom, mPaint);
        canvas.drawLine(right, mPadding, mPadding, bottom, mPaint);
    }
}
