/*
 * Stand-in for the Google Maps Android API (no renderer here): receives the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
