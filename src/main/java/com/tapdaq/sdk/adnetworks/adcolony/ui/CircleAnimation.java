/*
 * Moves a Circle's angle linearly in the interpolated time and triggers a redraw at each frame.
 */
package com.tapdaq.sdk.adnetworks.adcolony.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a Circle's angle from where it stands to the target angle over the animation's duration,
 * redrawing it at each step.
 */
public class CircleAnimation extends Animation {

    private final Circle mCircle;
    private final float mStartAngle;
    private final float mTargetAngle;

    public CircleAnimation(Circle circle, int targetAngle) {
        mCircle = circle;
        // The start angle is captured at construction, so a later change to the circle before the
        // animation starts is ignored.
        mStartAngle = circle.getAngle();
        mTargetAngle = targetAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, a start of 360 and a target of 0 at interpolatedTime 0.25 give 270.
        mCircle.setAngle(mStartAngle + (mTargetAngle - mStartAngle) * interpolatedTime);
        mCircle.invalidate();
    }
}
