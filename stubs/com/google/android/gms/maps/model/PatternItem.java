/*
 * Stand-in for the Google Maps Android API (no renderer here): a piece of a line pattern.
 */
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
