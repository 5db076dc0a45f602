/*
 * Holds package-visible constants that pair each density bucket from mdpi to xxhdpi with a height
 * value and a ratio string, plus a fat-versus-slim ratio threshold.
 */
package com.tapdaq.sdk;

public class TapdaqScreenProperties {

    static final int MDPI_HEIGHT_VALUE = 600;
    static final int HDPI_HEIGHT_VALUE = 900;
    static final int XHDPI_HEIGHT_VALUE = 1200;
    static final int XXHDPI_HEIGHT_VALUE = 1800;

    static final String MDPI_RATIO = "1.0";
    static final String HDPI_RATIO = "1.5";
    static final String XHDPI_RATIO = "2.0";
    static final String XXHDPI_RATIO = "3";

    static final Double FAT_VS_SLIM_RATIO_THRESHOLD = 1.42;

}
