/*
 * Stand-in for the Google Maps Android API (no renderer here): a dash of a line pattern.
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
