/*
 * An immutable value: three public final fields, set once, with no checks and no derived values.
 */
package com.tapdaq.sdk.model;

/**
 * A banner size in dp, with the name that lists show.
 */
public class TMAdSize {

    public final int width;
    public final int height;
    public final String name;

    public TMAdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }
}
