package com.symebex.geo;

import com.symebex.model.trip.ride.Bounds;
import com.symebex.model.trip.ride.GeoPoint;

import java.util.List;

public class GeoMath {
    /**
     * Earth radius in meters
     */
    final static double EARTH_RADIUS = 6371009;

    /**
     * Average of the two points in radians; createPoint then normalizes the degree values.
     * Across the antimeridian b's longitude is taken a full turn on, so the average lies between
     * the two.
     */
    public static GeoPoint midpoint(GeoPoint a, GeoPoint b) {
        double bLonRad = b.getLonRad() + (Math.abs(a.getLonRad() - b.getLonRad()) > Math.PI
                ? Math.copySign(2 * Math.PI, a.getLonRad() - b.getLonRad()) : 0);
        return createPoint(
                (a.getLatRad() + b.getLatRad()) / 2.0,
                (a.getLonRad() + bLonRad) / 2.0,
                true
        );
    }

    /**
     * Computes the equirectangular approximation in meters for two latitude-longitude coordinates.
     *
     * @param lat1 latitude from the first point
     * @param lon1 longitude from the first point
     * @param lat2 latitude from the second point
     * @param lon2 longitude from the second point
     * @return Approximate distance between the two coordinates in meters
     */
    public static double equirectangularDistance(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);
        // The longitude difference shrinks by the cosine of the mean latitude. For example, 1° of
        // latitude is 0.017453 rad × 6371009 ≈ 111,195 m.
        final double x = (lon2 - lon1) * Math.cos((lat1 + lat2) / 2);
        final double y = lat2 - lat1;
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    /**
     * Computes the equirectangular approximation in meters for two locations.
     *
     * @param a location
     * @param b location
     * @return distance in meters
     */
    public static double distance(GeoPoint a, GeoPoint b) {
        return equirectangularDistance(a.getLat(), a.getLon(), b.getLat(), b.getLon());
    }

    /**
     * Computes the minimal distance between a point and a set of connected points
     *
     * @param loc    location
     * @param points set of connected locations
     * @return Distance.
     */
    public static double distanceToPath(GeoPoint loc, List<GeoPoint> points) {
        // A path of one point is that point; an empty path is infinitely far.
        GeoPoint nearest = points.size() == 1 ? points.get(0) : nearestPointOnPath(loc, points);
        return nearest == null ? Double.POSITIVE_INFINITY : distance(nearest, loc);
    }

    public static GeoPoint offset(GeoPoint startPoint, double dx, double dy) {
        final double lat = Math.toRadians(startPoint.getLat());
        final double lon = Math.toRadians(startPoint.getLon());

        // dy meters north become dy / R radians, so 1000 m ≈ 0.000157 rad ≈ 0.009°. Longitude
        // steps grow by 1/cos(latitude), so at 60° the same dx moves twice as far in longitude.
        final double lat1 = lat + dy / EARTH_RADIUS;
        final double lon1 = lon + dx / (EARTH_RADIUS * Math.cos(0.5 * (lat + lat1)));

        return createPoint(lat1, lon1, true);
    }

    private static GeoPoint projectOntoSegment(GeoPoint p, GeoPoint s1, GeoPoint s2, Double[] u) {
        // kx scales longitude into latitude units, using the mean latitude of all three points.
        final double kx = Math.cos((s1.getLatRad() + s2.getLatRad() + p.getLatRad()) / 3.0D);
        double dx = (s2.getLonRad() - s1.getLonRad()) * kx;
        double dy = s2.getLatRad() - s1.getLatRad();

        // Coinciding ends give no direction, so a path with two equal consecutive points throws
        // here.
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("The segment is a singular point");
        }

        // u is the fraction along the segment: 0 at s1, 1 at s2, and outside [0, 1] beyond the
        // ends. It is returned through the one-element array.
        u[0] = ((p.getLonRad() - s1.getLonRad()) * kx * dx + (p.getLatRad() - s1.getLatRad()) * dy) / (dx * dx + dy * dy);
        return createPoint(s1.getLatRad() + u[0] * dy, s1.getLonRad() + u[0] * dx / kx, true);
    }

    public static GeoPoint nearestPointOnPath(GeoPoint p, List<GeoPoint> points) {
        double nearestDistance = Double.MAX_VALUE;
        GeoPoint nearestPoint = null;
        GeoPoint prev = null;

        // Each consecutive pair forms a segment, so fewer than two points return null.
        for (GeoPoint point : points) {
            if (prev != null) {
                GeoPoint candidate = nearestPointOnSegment(p, prev, point);
                double distance = distance(p, candidate);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestPoint = candidate;
                }
            }
            prev = point;
        }

        return nearestPoint;
    }

    public static GeoPoint nearestPointOnSegment(GeoPoint p, GeoPoint s1, GeoPoint s2) {
        Double[] u = new Double[1];
        GeoPoint candidate = projectOntoSegment(p, s1, s2, u);
        // Clamp the projection to the segment's ends.
        if (u[0] < 0) {
            candidate = s1;
        } else if (u[0] > 1) {
            candidate = s2;
        }
        return candidate;
    }

    public static boolean isWithinBounds(GeoPoint p, Bounds b) {
        // Inclusive on every edge.
        return p.getLat() >= b.getSouthwest().getLat() && p.getLat() <= b.getNortheast().getLat() &&
                p.getLon() >= b.getSouthwest().getLon() && p.getLon() <= b.getNortheast().getLon();
    }

    public static boolean isWithinBoundsWithMargin(GeoPoint p, Bounds b, int meters) {
        // Grows the box by meters on each side: northeast moves north and east, southwest moves
        // south and west.
        Bounds marginBounds = new Bounds();
        marginBounds.setNortheast(offset(b.getNortheast(), meters, meters));
        marginBounds.setSouthwest(offset(b.getSouthwest(), -meters, -meters));
        return isWithinBounds(p, marginBounds);
    }

    public static GeoPoint createPoint(double lat, double lon, boolean radians) {
        GeoPoint point = new GeoPoint();

        if (radians) {
            point.setLat(Math.toDegrees(lat));
            point.setLon(Math.toDegrees(lon));
            normalize(point);
            point.setLatRad(Math.toRadians(point.getLat()));
            point.setLonRad(Math.toRadians(point.getLon()));
        } else {
            point.setLat(lat);
            point.setLon(lon);
            normalize(point);
            point.setLatRad(Math.toRadians(point.getLat()));
            point.setLonRad(Math.toRadians(point.getLon()));
        }

        return point;
    }

    public static GeoPoint normalize(GeoPoint point) {
        double lat = point.getLat();
        double lon = point.getLon();

        // Java % keeps the sign, so -370 % 360 is -10. A latitude past a pole is folded back and
        // the longitude turned by 180°: lat 100, lon 10 gives lat 80, lon -170.
        double newLat = lat % 360.0D;
        if (newLat>180D) {
            newLat -= 360;
        }
        if (newLat < -180D) {
            newLat += 360;
        }
        if (newLat > 90D) {
            newLat = 180D - newLat;
            lon -= 180D;
        }
        if (newLat < -90D) {
            newLat = -180D - newLat;
            lon += 180D;
        }
        // For example, lon 190 becomes -170.
        double newLon = lon % 360D;
        if (newLon > 180D) {
            newLon -= 360D;
        }
        if (newLon < -180D) {
            newLon += 360D;
        }

        point.setLat(newLat);
        point.setLon(newLon);

        return point;
    }
}
