package com.tapdaq.sdk.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A button that draws an "X" of its colour (white unless set) inside a width x height square, kept
 * the padding (a quarter of the side unless given) away from the edges.
 */
@SuppressLint({"ViewConstructor", "AppCompatCustomView"})
public class CloseButton extends Button {

    private final int mWidth;
    private final int mHeight;
    private final int mPadding;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButton(Context context, int width, int height) {
        this(context, width, height, Math.min(width, height) / 4);
    }

    public CloseButton(Context context, int width, int height, int padding) {
        super(context);
        mWidth = width;
        mHeight = height;
        mPadding = padding;
        setBackgroundColor(Color.TRANSPARENT);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.max(2, Math.min(width, height) / 10f));
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(mPadding, mPadding, mWidth - mPadding, mHeight - mPadding, mPaint);
        canvas.drawLine(mWidth - mPadding, mPadding, mPadding, mHeight - mPadding, mPaint);
    }
}
