/*
 * Stand-in for the Google Maps Android API (no renderer here): maps points to the screen from the camera (Web Mercator, 256 px tiles).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The point on the 256 x 256 world at zoom 0. */
    static double[] world(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[] {256 * (point.longitude + 180) / 360, 256 * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI))};
    }

    public Point toScreenLocation(LatLng point) {
        double scale = Math.pow(2, camera.zoom);
        double[] p = world(point);
        double[] c = world(camera.target);
        return new Point((int) Math.round((p[0] - c[0]) * scale + width / 2.0), (int) Math.round((p[1] - c[1]) * scale + height / 2.0));
    }
}
