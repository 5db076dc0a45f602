/*
 * Draws a close button: a white, anti-aliased filled circle of the given diameter at the view's
 * top-left corner, with a black X over it. All geometry and both paints are computed once in the
 * constructor. onDraw paints the ImageView's own content first, then the circle, then the two
 * diagonals.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
class XButton extends ImageView {

    /**
     * With diameter 58 the X ends sit 58 / 2.9 = 20 px in from each edge, so each stroke runs from
     * 20 to 38, and the stroke width is 20 / 3.7 ≈ 5.4 px.
     */
    static final float X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO = 2.9f;
    static final float X_SYMBOL_STROKE_WIDTH_RATIO = 3.7f;

    private final float circleDiameter;
    private final float xSymbolOffsetFromEdge;
    private final Paint linePaint;
    private final Paint circlePaint;
    private final RectF circle;

    /**
     * Sets no view size; drawing always covers 0 to circleDiameter, so the layout must give the
     * view at least that much room or the circle is clipped.
     */
    public XButton(Context context, float circleDiameter) {
        super(context);
        this.circleDiameter = circleDiameter;
        this.circle = new RectF(0, 0, circleDiameter, circleDiameter);
        xSymbolOffsetFromEdge = circleDiameter / X_SYMBOL_OFFSET_FROM_CIRCLE_EDGE_RATIO;

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(xSymbolOffsetFromEdge / X_SYMBOL_STROKE_WIDTH_RATIO);
        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(circle, circlePaint);
        // Top-left to bottom-right diagonal; the next line draws the top-right to bottom-left one,
        // both inset by the same offset.
        canvas.drawLine(xSymbolOffsetFromEdge, xSymbolOffsetFromEdge, circleDiameter - xSymbolOffsetFromEdge, circleDiameter - xSymbolOffsetFromEdge, linePaint);
        canvas.drawLine(circleDiameter - xSymbolOffsetFromEdge, xSymbolOffsetFromEdge, xSymbolOffsetFromEdge, circleDiameter - xSymbolOffsetFromEdge, linePaint);
    }

    /**
     * These accessors expose the computed geometry and paints so other code in the package can
     * read them.
     */
    float getCircleDiameter() {
        return circleDiameter;
    }

    float getxSymbolOffsetFromEdge() {
        return xSymbolOffsetFromEdge;
    }

    Paint getLinePaint() {
        return linePaint;
    }

    Paint getCirclePaint() {
        return circlePaint;
    }

    RectF getCircle() {
        return circle;
    }
}
