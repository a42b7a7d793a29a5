/*
 * Stand-in for the Google Maps Android API (no renderer here): camera changes, computed on the Web Mercator projection.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit width x height less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double[] ne = Projection.world(bounds.northeast);
                double[] sw = Projection.world(bounds.southwest);
                double spanX = Math.max(Math.abs(ne[0] - sw[0]), 1e-9);
                double spanY = Math.max(Math.abs(ne[1] - sw[1]), 1e-9);
                double zoom = Math.min(Math.log(Math.max(width - 2 * padding, 1) / spanX),
                        Math.log(Math.max(height - 2 * padding, 1) / spanY)) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, zoom)), current.tilt, current.bearing);
            }
        };
    }
}
