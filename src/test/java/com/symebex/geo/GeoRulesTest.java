/*
 * Pins the numbers behind GeoMath, PolylineDecoder, TimeSlot and TimeSlotCalculator with worked
 * cases. These cover distances and offsets, the nearest point on a path, bounds with a margin, and
 * normalizing points. They also cover polyline decoding, the three-hour padding of slots, and how
 * single and weekly trips become slots within a range. p builds points with createPoint and false
 * as its last argument, while utc and trip supply epoch seconds and trips for the slot tests.
 */
package com.symebex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.Bounds;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.GeoPoint;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class GeoRulesTest {
    private static GeoPoint p(double lat, double lon) {
        return GeoMath.createPoint(lat, lon, false);
    }

    @Test
    public void distancesFollowTheEquirectangularApproximation() {
        // 111195 m per degree matches a mean Earth radius of 6371 km: 6371000 × π / 180 ≈ 111195.
        assertEquals(111195, GeoMath.equirectangularDistance(0, 0, 1, 0), 1);
        // a degree of longitude shrinks with the cosine of the latitude
        assertEquals(111195 / 2.0, GeoMath.distance(p(60, 10), p(60, 11)), 50);
        // Moving 1000 m with offset must land 1000 m away, within 1 m, by GeoMath.distance.
        GeoPoint moved = GeoMath.offset(p(48, 11), 0, 1000);
        assertEquals(1000, GeoMath.distance(p(48, 11), moved), 1);
    }

    @Test
    public void nearestPointIsClampedToThePath() {
        List<GeoPoint> path = Arrays.asList(p(0, 0), p(0, 1), p(1, 1));
        // (0.1, 0.5) projects onto the first segment, (0,0)–(0,1), at its midpoint (0, 0.5).
        GeoPoint onFirst = GeoMath.nearestPointOnPath(p(0.1, 0.5), path);
        assertEquals(0, onFirst.getLat(), 1e-9);
        assertEquals(0.5, onFirst.getLon(), 1e-6);
        // beyond the end of the path the end point itself is the nearest
        assertEquals(1, GeoMath.nearestPointOnPath(p(2, 1), path).getLat(), 1e-9);
        // (0, -1) lies before the path's start, so its distance to the path is just its distance
        // to (0, 0).
        assertEquals(GeoMath.distance(p(0, -1), p(0, 0)), GeoMath.distanceToPath(p(0, -1), path), 1e-6);
        // A one-point path has no segment, so no nearest point is found and null comes back.
        assertNull(GeoMath.nearestPointOnPath(p(0, 0), Arrays.asList(p(1, 1))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSegmentOfTwoEqualPointsIsRefused() {
        // A segment with equal ends has no direction to project onto, so the call must throw.
        GeoMath.nearestPointOnSegment(p(1, 1), p(0, 0), p(0, 0));
    }

    @Test
    public void boundsGrowByTheMargin() {
        Bounds bounds = new Bounds();
        bounds.setSouthwest(p(48, 11));
        bounds.setNortheast(p(49, 12));
        // The point lies 500 m from the edge at latitude 49, so it is outside the plain bounds; a
        // 1000 m margin covers it, a 100 m margin does not.
        GeoPoint outside = GeoMath.offset(p(49, 11.5), 0, 500);
        assertFalse(GeoMath.isWithinBounds(outside, bounds));
        assertTrue(GeoMath.isWithinBoundsWithMargin(outside, bounds, 1000));
        assertFalse(GeoMath.isWithinBoundsWithMargin(outside, bounds, 100));
    }

    @Test
    public void pointsAreNormalizedAcrossThePolesAndTheDateLine() {
        // Latitude 100 reflects over the pole to 180 − 100 = 80, and the longitude turns by 180,
        // from 10 to 190, which wraps to −170.
        GeoPoint pastPole = p(100, 10);
        assertEquals(80, pastPole.getLat(), 1e-9);
        assertEquals(-170, pastPole.getLon(), 1e-9);
        assertEquals(-170, p(0, 190).getLon(), 1e-9);
        // The expected 15 and 30 are the plain averages of the two latitudes and the two
        // longitudes.
        GeoPoint mid = GeoMath.midpoint(p(10, 20), p(20, 40));
        assertEquals(15, mid.getLat(), 1e-9);
        assertEquals(30, mid.getLon(), 1e-9);
    }

    @Test
    public void polylinesDecodeToDeltaCodedPoints() {
        // In this format the first point is absolute and each later point is a delta from the one
        // before it.
        List<GeoPoint> points = PolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).getLat(), 1e-9);
        assertEquals(-120.2, points.get(0).getLon(), 1e-9);
        assertEquals(43.252, points.get(2).getLat(), 1e-9);
        assertEquals(-126.453, points.get(2).getLon(), 1e-9);
        assertTrue(PolylineDecoder.decode("").isEmpty());
    }

    @Test
    public void timeSlotsArePaddedByThreeHours() {
        // The padding is 10800 s, that is 3 h, on each side: min −9800, max 12800.
        TimeSlot slot = new TimeSlot(1000, 2000);
        assertEquals(1000 - 10800, slot.getMin());
        assertEquals(2000 + 10800, slot.getMax());
        assertEquals(1000, slot.getStartTime());
        // contains includes the padded max 12800 and rejects 12801.
        assertTrue(slot.contains(12800));
        assertFalse(slot.contains(12801));
        // The results agree with comparing padded ranges: 23000 − 10800 = 12200 lies below this
        // slot's max 12800, while 30000 − 10800 = 19200 does not.
        assertTrue(slot.overlapsAny(Arrays.asList(new TimeSlot(30000, 31000), new TimeSlot(23000, 24000))));
        assertFalse(slot.overlapsAny(Arrays.asList(new TimeSlot(30000, 31000))));
        // A null list gives false rather than an exception.
        assertFalse(slot.overlapsAny(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSlotEndingFarBeforeItStartsIsRefused() {
        new TimeSlot(30000, 1000);
    }

    /**
     * Returns epoch seconds in UTC. Calendar months start at 0, hence month − 1, and clear()
     * zeroes the minutes, seconds and milliseconds first.
     */
    private static int utc(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static TripWrapper trip(int min, int max, String repeatDays) {
        Drive drive = new Drive().setStartTimeMin(min).setStartTimeMax(max).setRepeatDayScheme(repeatDays);
        return TripWrapper.fromTrip(drive);
    }

    /**
     * The timeout fails the test if the slot search runs longer than 10 s.
     */
    @Test(timeout = 10000)
    public void aSingleTripGivesOneSlotShiftedByTheOffset() {
        int start = utc(2026, 12, 7, 8);
        TripWrapper single = trip(start, start + 1800, null);
        // The offset of 600 moves the single slot's start from start to start + 600.
        List<TimeSlot> slots = TimeSlotCalculator.findAvailableSlots(single, 600, new TimeSlot(start, start + 3600));
        assertEquals(1, slots.size());
        assertEquals(start + 600, slots.get(0).getStartTime());
        // A trip without repeat days has no slot a day later, so that range yields nothing.
        assertTrue(TimeSlotCalculator.findAvailableSlots(single, 0, new TimeSlot(start + 86400, start + 90000)).isEmpty());
        // an empty repeat-day string repeats on no day
        assertEquals(1, TimeSlotCalculator.findAvailableSlots(trip(start, start + 1800, ""), 0, new TimeSlot(start, start + 3600)).size());
    }

    @Test
    public void repeatDaysGiveOneSlotEachWithinTheRange() {
        // Monday 7 December 2026, 08:00 UTC, repeated on Tuesdays (3) and Wednesdays (4)
        int start = utc(2026, 12, 7, 8);
        TripWrapper weekly = trip(start, start + 3600, "34");
        // from Tuesday 15 December noon to Wednesday 16 December evening: Tuesday's 08:00
        // slot lies before the range and Wednesday's inside it
        List<TimeSlot> slots = TimeSlotCalculator.findAvailableSlots(weekly, 0,
                new TimeSlot(utc(2026, 12, 15, 15), utc(2026, 12, 16, 20)));
        // Tuesday 15 December's 08:00 falls before the range start at 15:00, so only Wednesday's
        // 08:00 remains.
        assertEquals(1, slots.size());
        assertEquals(utc(2026, 12, 16, 8), slots.get(0).getStartTime());
    }
}
