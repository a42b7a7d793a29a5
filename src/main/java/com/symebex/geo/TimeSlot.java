/*
 * Holds a time range in epoch seconds widened by three hours on each side, and tests points and
 * other slots against the widened bounds. min and max always hold the widened values, and
 * getStartTime removes the widening from the start.
 */
package com.symebex.geo;

import java.util.Comparator;
import java.util.List;

/**
 * Contains a slot of time composed of a starting and ending point in Epoch time (seconds).
 * <p>
 * Use this class to query for slot overlaps against other slots.
 */
public class TimeSlot
{
    public final static OverlapComparator OVERLAP_COMPARATOR = new OverlapComparator();
    private final static long TIME_DELTA = 3 * 60 * 60; // allow 3 hours delta

    private int min;
    private int max;

    /**
     * Example: TimeSlot(10000, 20000) stores min -800 and max 30800. It throws only when max lies
     * more than six hours before min.
     */
    public TimeSlot(int min, int max) throws IllegalArgumentException
    {
        this.min = min - (int)TIME_DELTA;
        this.max = max + (int)TIME_DELTA;

        if (this.min > this.max) {
            throw new IllegalArgumentException("Invalid time range");
        }
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getStartTime() {
        return min + (int)TIME_DELTA;
    }

    public boolean contains(int point) {
        return (point >= min) && (point <= max);
    }

    @SuppressWarnings("unused")
    public boolean overlapsAny(List<TimeSlot> ranges) {
        if (ranges != null) {
            for (TimeSlot rt : ranges) {
                // A comparator result of 0 means the two widened slots overlap.
                if (OVERLAP_COMPARATOR.compare(rt, this) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    static class OverlapComparator implements Comparator<TimeSlot>
    {
        @Override
        public int compare(TimeSlot a, TimeSlot b)
        {
            // Returns 0 whenever the widened slots share any second, endpoints included; it
            // returns -1 or 1 only when a lies wholly before or after b.
            if (a.max < b.min) {
                return -1;
            } else if (a.min > b.max) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String toString() {
        return "TimeRange{" +
                "min=" + min +
                ", max=" + max +
                '}';
    }
}
