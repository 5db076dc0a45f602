/*
 * Holds a width and height set only in the constructor; with no getters, it is passed on whole.
 */
package com.tapdaq.sdk.model.analytics;

/**
 * The size in pixels of a shown creative, as the stats and clicks report it.
 */
public class TMAdSize {

    private int width;
    private int height;

    public TMAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
