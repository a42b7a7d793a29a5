/*
 * Stand-in for the Google Maps Android API (no renderer here): a marker on the map, where it stands.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setAnchor(float u, float v) {
    }

    public void remove() {
        owner.remove(this);
    }
}
