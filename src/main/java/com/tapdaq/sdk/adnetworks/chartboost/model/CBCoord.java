/*
 * Carries a click's rectangle as four doubles, set once in the constructor. There are no getters
 * or setters, so nothing can read or change them through its methods.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model;

/**
 * Where on the page a click landed: position and size.
 */
public class CBCoord {

    private double x;
    private double y;
    private double w;
    private double h;

    public CBCoord(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
