package com.symebex.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.symebex.FormatUtils;
import com.symebex.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A view for selecting a day and time, 0-89 days after the current time (1-89 from 23:56), with
 * the time in 5-minute steps.
 */
public class DayTimePicker extends FrameLayout {
    /**
     * Indexed by hour value 0..23; used only when the 24-hour format is off.
     */
    private static final String[] hourLabels = new String[] { "12 AM", "1 AM", "2 AM", "3 AM", "4 AM", "5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM", "12 PM", "1 PM", "2 PM", "3 PM",
            "4 PM", "5 PM", "6 PM", "7 PM", "8 PM", "9 PM", "10 PM", "11 PM" };
    private Integer initialTime;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    /**
     * @param timeZoneName time zone to use; if null, use default
     * @param context Context in which to run
     */
    public DayTimePicker(String timeZoneName, Context context) {
        super(context);
        // Differs from DayPicker's fixed id, so both can save state in one hierarchy.
        setId(11111);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.day_time_picker_holo, this);

        if (timeZoneName == null) {
            timeZoneName = TimeZone.getDefault().getID();
        }

        // base date off of the current minute
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        // Only seconds and milliseconds are cleared. getSelectedTime overwrites hour and minute
        // anyway, so what matters is the day of this instant.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        initialTime = (int) (cal.getTimeInMillis() / 1000);

        dayPicker = (NumberPicker) findViewById(R.id.day);
        // At 23:56 or later (56 + 5 > 60) the days start at offset 1 instead of 0, so each value
        // is the offset its label shows. At 23:55 they do not, since 60 is not greater than 60.
        int firstDay = cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) + 5 > 60 ? 1 : 0;
        dayPicker.setMinValue(firstDay);
        dayPicker.setMaxValue(89);
        dayPicker.setDisplayedValues(FormatUtils.formatRelativeDays(firstDay,
                90, timeZoneName, context));
        dayPicker.setWrapSelectorWheel(false);

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        if (!FormatUtils.uses24HourFormat(context)) {
            hourPicker.setDisplayedValues(hourLabels);
        }
        hourPicker.setWrapSelectorWheel(false);

        minutePicker = (NumberPicker) findViewById(R.id.minute);
        // Picker values 0..11 stand for minutes 00, 05, ... 55.
        String[] minuteStrings = new String[12];
        for (int i = 0; i < 12; ++i) {
            minuteStrings[i] = String.format("%02d", i * 5);
        }
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(11);
        minutePicker.setDisplayedValues(minuteStrings);
        minutePicker.setWrapSelectorWheel(false);
    }

    public Integer getSelectedTime(String timeZoneName) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        // Example: day 2, hour 14, minute index 6 gives 14:30 local time, two days after the
        // initial day, with zero seconds.
        cal.setTimeInMillis(initialTime * 1000L); // back out to time
        cal.add(Calendar.DAY_OF_YEAR, dayPicker.getValue());
        cal.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        cal.set(Calendar.MINUTE, minutePicker.getValue() * 5);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    public void setTime(Integer time, String timeZoneName) {
        if (time == null || timeZoneName == null) {
            return;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        int nowTime = (int) (System.currentTimeMillis() / 1000);
        if (time == 0 || time < nowTime) {
            // Zero or past times become now plus 120 seconds, passed to roundUpToMultiple with 300
            // (five minutes in seconds).
            cal.setTimeInMillis(FormatUtils.roundUpToMultiple(nowTime + (60 * 2), 300) * 1000L); // back out to time
        } else {
            cal.setTimeInMillis(time * 1000L); // back out to time
        }

        // compute the day offset from today by day of year
        Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        // Same year-end wrap as in DayPicker: from day 364 of a non-leap year to day 2 gives 3.
        int deltaDays = cal.get(Calendar.DAY_OF_YEAR) - nowCal.get(Calendar.DAY_OF_YEAR);
        if (deltaDays < 0) {
            deltaDays += nowCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        dayPicker.setValue(deltaDays);
        hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        // Integer division floors, so 10:07 selects index 1, shown as 05.
        minutePicker.setValue(cal.get(Calendar.MINUTE) / 5);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superInstanceState");
            // initialTime is restored as well, so the day offset stays relative to the original
            // day.
            dayPicker.setValue(bundle.getInt("daySpinner"));
            hourPicker.setValue(bundle.getInt("hourSpinner"));
            minutePicker.setValue(bundle.getInt("minuteSpinner"));
            initialTime = bundle.getInt("initialTimeInSecs");

            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superInstanceState", super.onSaveInstanceState());
        state.putInt("daySpinner", dayPicker.getValue());
        state.putInt("hourSpinner", hourPicker.getValue());
        state.putInt("minuteSpinner", minutePicker.getValue());
        state.putInt("initialTimeInSecs", initialTime);
        return state;
    }
}
