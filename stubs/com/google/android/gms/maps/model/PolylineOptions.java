/*
 * Stand-in for the Google Maps Android API (no renderer here): what a new line is made of; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        return this;
    }
}
