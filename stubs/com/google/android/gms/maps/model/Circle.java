/*
 * Stand-in for the Google Maps Android API (no renderer here): a circle on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
