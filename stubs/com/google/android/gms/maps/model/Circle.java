/*
 * Stand-in for the Google Maps Android API (no renderer here): a circle on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;

    public Circle(List<Circle> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
