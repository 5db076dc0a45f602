/*
 * Holds one package-private scale ratio, 1.42, for this package's helpers.
 */
package com.tapdaq.sdk.helpers;

class ScaleConstants
{
    static final Double ratio = 1.42;
}
