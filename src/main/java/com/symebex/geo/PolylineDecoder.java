/*
 * Decodes an encoded polyline string into points that carry both degrees and radians.
 */
package com.symebex.geo;

import com.symebex.model.trip.ride.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder
{
    public static List<GeoPoint> decode(String polylineEncoded)
    {
        List<GeoPoint> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lon = 0;

        int len = polylineEncoded.length();

        while (index < len) {
            int res = 0;
            int p = 0;

            // Each character minus 63 gives five data bits, with a value of 32 or more flagging
            // that another group follows, and groups are joined least significant first. For
            // example, '?' is 63, which yields 0 and ends the value, so "??" decodes to one point
            // at 0,0.
            while (true) {
                // Input that ends in the middle of a value makes charAt throw
                // StringIndexOutOfBoundsException.
                int b = polylineEncoded.charAt(index++) - 63;
                res |= (b & 0x1F) << p;
                p += 5;

                if (b < 32) {
                    break;
                }
            }

            // A set low bit marks a negative value through ~(res >> 1). The result is a difference
            // added to the previous latitude.
            lat += (res & 1) != 0 ? ~(res >> 1) : (res >> 1);

            res = 0;
            p = 0;

            while (true) {
                int b = polylineEncoded.charAt(index++) - 63;
                res |= (b & 0x1F) << p;
                p += 5;

                if (b < 32) {
                    break;
                }
            }

            lon += (res & 1) != 0 ? ~(res >> 1) : (res >> 1);

            GeoPoint point = new GeoPoint();
            // The running sums are integers in units of 1e-5 degrees.
            point.setLat(lat / 100000D);
            point.setLon(lon / 100000D);
            point.setLatRad(Math.toRadians(point.getLat()));
            point.setLonRad(Math.toRadians(point.getLon()));

            path.add(point);
        }

        return path;
    }
}
