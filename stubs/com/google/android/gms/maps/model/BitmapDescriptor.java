/*
 * Stand-in for the Google Maps Android API (no renderer here): a marker icon, which nothing draws.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
