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
 * A view for selecting a day, 1-89 days after the start of the current day.
 */
public class DayPicker extends FrameLayout {
    private Integer initialTime;
    private NumberPicker dayPicker;

    /**
     * @param timeZoneName time zone to use; if null, use default
     * @param context Context in which to run
     */
    public DayPicker(String timeZoneName, Context context) {
        super(context);
        // A fixed id is needed for Android to save and restore this view's state; two DayPickers
        // in one hierarchy would share it.
        setId(11112);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.day_picker_holo, this);

        if (timeZoneName == null) {
            timeZoneName = TimeZone.getDefault().getID();
        }

        // base date off of start of day
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        // Midnight of the current day in the given zone; offsets are counted from here in whole
        // days.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Stored as epoch seconds in an int. Elsewhere it is multiplied back with 1000L, so the
        // millisecond value does not overflow int.
        initialTime = (int) (cal.getTimeInMillis() / 1000);

        dayPicker = (NumberPicker) findViewById(R.id.day);
        // Today (0) is not selectable. NumberPicker requires at least max - min + 1 = 89 displayed
        // values.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(89);
        dayPicker.setDisplayedValues(FormatUtils.formatRelativeDays(1, 90, timeZoneName, context));
        dayPicker.setWrapSelectorWheel(false);
    }

    private Integer timeAfterDays(int days, String timeZoneName) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        cal.setTimeInMillis(initialTime * 1000L); // back out to time
        // Adding calendar days rather than multiples of 86400 seconds keeps the same local time of
        // day in that zone across daylight-saving changes.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    public Integer getSelectedTime(String timeZoneName) {
        return timeAfterDays(dayPicker.getValue(), timeZoneName);
    }

    public Integer getLastSelectableTime(String timeZoneName) {
        return timeAfterDays(89, timeZoneName);
    }

    public Integer getNextDayTime(String timeZoneName) {
        return timeAfterDays(1, timeZoneName);
    }

    public boolean isLastDaySelected() {
        return dayPicker.getValue() == 89;
    }

    public void setTime(Integer time, String timeZoneName) {
        if (time == null || timeZoneName == null) {
            return;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // Zero or a past time selects today. The day-of-year difference wraps at year end by the
        // days of this year: from day 364 (Dec 30 in a non-leap year) to day 2 gives
        // 2 - 364 + 365 = 3. The picker clamps the result into 1..89, so today becomes 1.
        if (time == 0 || time < currentTime) {
            cal.setTimeInMillis(currentTime * 1000L);
        } else {
            cal.setTimeInMillis(time * 1000L); // back out to time
        }

        // compute the day offset from today by day of year
        Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        int deltaDays = cal.get(Calendar.DAY_OF_YEAR) - nowCal.get(Calendar.DAY_OF_YEAR);
        if (deltaDays < 0) {
            deltaDays += nowCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        dayPicker.setValue(deltaDays);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superInstanceState");
            dayPicker.setValue(bundle.getInt("daySpinner"));
            // initialTime is restored too, so the saved day offset keeps counting from the
            // original day rather than the day of restoring.
            initialTime = bundle.getInt("initialTimeInSecs");

            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // Keys must match those read in onRestoreInstanceState.
        state.putParcelable("superInstanceState", super.onSaveInstanceState());
        state.putInt("daySpinner", dayPicker.getValue());
        state.putInt("initialTimeInSecs", initialTime);
        return state;
    }
}
