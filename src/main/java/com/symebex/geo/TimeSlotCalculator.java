package com.symebex.geo;

import com.symebex.model.TripWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/*
 * Utility class for time slots.
 */
public class TimeSlotCalculator
{
    private static boolean addIfOverlapping(TimeSlot transTime, List<TimeSlot> timeSlotList, TimeSlot inputRange)
    {
        // Uses strict comparisons, so unlike OverlapComparator, slots that only touch do not
        // count.
        if ((transTime.getMax() > inputRange.getMin()) && (transTime.getMin() < inputRange.getMax())) {
            timeSlotList.add(transTime);
            return true;
        }
        return false;
    }

    public static List<TimeSlot> findAvailableSlots(TripWrapper input, Integer offset, TimeSlot range)
    {
        List<TimeSlot> slots = new ArrayList<>();
        // The first slot spans offset + getStartTimeMin() to offset + getStartTimeMax().
        addIfOverlapping(new TimeSlot(
                offset + input.getStartTimeMin(),
                offset + input.getStartTimeMax())
       , slots, range);

        // getRepeatDayScheme() holds repeat days as digits, each a Calendar.DAY_OF_WEEK value (1 = Sunday
        // … 7 = Saturday). A non-digit throws NumberFormatException. An empty string repeats on
        // no day.
        if (input.getRepeatDayScheme() != null && !input.getRepeatDayScheme().isEmpty()) {
            Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Cast to long before × 1000 so the milliseconds don't overflow int.
            c1.setTimeInMillis((long)(offset + input.getStartTimeMin()) * 1000L);

            Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The date comes from range.getMin(), which already includes the 3-hour padding. The
            // time of day comes from the first slot's start, all in UTC.
            c2.setTimeInMillis((long)range.getMin() * 1000L);

            // replace the hour/min/sec in c2 with the values from c1 to create a common timestamp
            c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
            c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
            c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));

            int originalDay = c2.get(Calendar.DAY_OF_WEEK);

            // The first week takes only days on or after the range's start weekday; later weeks
            // take every listed day. The loop stops once a repeated slot starts after the range.
            boolean done = !addRepeatedDays(c2, originalDay, input, slots, range);
            while (!done) {
                // Reset to the base weekday before adding 7 days, because the last set left c2 on
                // another weekday.
                c2.set(Calendar.DAY_OF_WEEK, originalDay);
                c2.add(Calendar.DAY_OF_MONTH, 7);
                done = !addRepeatedDays(c2, 0, input, slots, range);
            }
        }

        return slots;
    }

    private static boolean addRepeatedDays(Calendar targetDayCal, int baseDay, TripWrapper input, List<TimeSlot> slots, TimeSlot inputRange)
    {
        for (int i = 0; i < input.getRepeatDayScheme().length(); ++i) {
            Integer day = Integer.valueOf(input.getRepeatDayScheme().substring(i, i + 1));
            if (day >= baseDay) {
                targetDayCal.set(Calendar.DAY_OF_WEEK, day);
                int start = (int) (targetDayCal.getTimeInMillis() / 1000L);
                // Each repeat has the same length as the first slot, getStartTimeMax() -
                // getStartTimeMin().
                if (!addIfOverlapping(new TimeSlot(start, start + (int)input.getStartTimeMax() - (int)input.getStartTimeMin()), slots, inputRange)
                        && start >= inputRange.getMax()) {
                    return false;
                }
            }
        }
        return true;
    }
}
