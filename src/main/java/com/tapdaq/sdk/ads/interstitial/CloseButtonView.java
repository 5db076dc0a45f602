/*
 * Draws a round close button: a white anti-aliased circle filling a size-by-size square, with a
 * black X made of two diagonals set in from the edges. All geometry comes from the size given to
 * the constructor, not from the view's measured size.
 */
package com.tapdaq.sdk.ads.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
public class CloseButtonView extends ImageView {

    private final float inset;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final RectF bounds;
    private final float size;

    public CloseButtonView(Context context, float size) {
        super(context);
        this.size = size;
        bounds = new RectF(0, 0, size, size);

        // With size 58, inset is 20, so one diagonal runs from (20,20) to (38,38). The stroke
        // width is inset/3.7, about 5.4.
        inset = size / 2.9f;

        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(inset/3.7f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The circle is drawn first so the X lines appear on top of it.
        canvas.drawOval(bounds, fillPaint);
        canvas.drawLine(inset, inset, size - inset, size - inset, strokePaint);
        canvas.drawLine(size - inset, inset, inset, size - inset, strokePaint);
    }
}
