/*
 * Draws an unfilled arc whose sweep is mAngle degrees. The arc starts at the top, and the stroke
 * is inset so none of it is clipped. CircleAnimation changes the angle through the package-private
 * accessors and calls invalidate to redraw.
 */
package com.tapdaq.sdk.adnetworks.adcolony.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The video's countdown ring: an arc from the top, clockwise, of the current angle (a full ring
 * at first). CircleAnimation shrinks it.
 */
public class Circle extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Degrees of sweep; 360 is a full ring and 0 draws nothing.
     */
    private float mAngle = 360;

    public Circle(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        // A 4 dp stroke; at density 2 it is 8 px wide.
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    float getAngle() {
        return mAngle;
    }

    void setAngle(float angle) {
        mAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the view. For example, an 8 px stroke is inset 4 px.
        float inset = mPaint.getStrokeWidth() / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // 0 degrees is 3 o'clock and positive sweeps go clockwise, so -90 starts at 12 o'clock.
        // useCenter false draws an arc, not a wedge.
        canvas.drawArc(mRect, -90, mAngle, false, mPaint);
    }
}
