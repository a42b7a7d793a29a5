/*
 * Collects the details of a dride in a form: start and end addresses, start time with tolerance,
 * optional weekly repetition with an end date, currency, price, passenger or seat count, comment
 * and a sharing flag. When an address changes, background tasks ask DirectionsClient for the route
 * and for the start address's time zone. The route goes to the host activity's route fragment and
 * can reset the default price. Times are Unix seconds read in the stored time-zone ID, and a start
 * time equal to the default is kept as null so getStartTime falls back to the default.
 * onActivityCreated wires views and listeners, applies signed-in defaults and then restores saved
 * state, reading the same bundle keys onSaveInstanceState writes; two nested dialogs edit the
 * start and repeat-until times through the fragment's setters and then rerun validation.
 */
package com.symebex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.directions.DirectionsClient;
import com.symebex.model.trip.ride.Route;
import com.symebex.widget.AddressTextView;
import com.symebex.widget.DayPicker;
import com.symebex.widget.DayTimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Must be hosted by a NewActivity, because several methods cast getActivity() to NewActivity or
 * BaseSignInActivity; all views are looked up through the activity, not through the fragment's own
 * view.
 */
public class NewDrideFragment extends Fragment {

    /**
     * Start-time tolerances in seconds, indexed by the position selected in the startTimeTolerance
     * spinner, so the spinner entries must keep this order. For example, index 1, which
     * initDefaultValues selects for new drides, is 60 * 30 = 1800 seconds.
     */
    public static final int TOLERANCE_OPTIONS[] = {
            60 * 15,
            60 * 30,
            60 * 60,
            60 * 60 * 2,
            60 * 60 * 3,
            60 * 60 * 5,
            60 * 60 * 24,
            60 * 60 * 24 * 3,
            60 * 60 * 24 * 7
    };
    private static final String LOG_TAG = NewDrideFragment.class.getName();
    /**
     * Used only from background threads, for route and time-zone lookups; assigned in
     * onActivityCreated.
     */
    private DirectionsClient routeService;
    /**
     * Turns the route and the currency list into JSON strings for the saved-state bundle and back.
     */
    private DrideSerializer routeSerializer;
    /**
     * Last route shown. It is null when an address is missing or a lookup failed, and it is saved
     * as JSON when not null.
     */
    private Route route;
    private AddressTextView startAddressView;
    private AddressTextView endAddressView;
    private TextView startTimeView;
    private TextView repeatUntilTimeView;
    /**
     * Explicit start time in Unix seconds. Null means the default applies, which setStartTime and
     * setStartTimeIfChanged enforce whenever the value equals startTimeDefault.
     */
    private Integer startTime;
    private Integer startTimeDefault;
    /**
     * Time-zone ID used to format times and to build the pickers. It starts as the device zone and
     * is replaced by the start address's zone.
     */
    private String timeZone;
    /**
     * Seconds taken from TOLERANCE_OPTIONS; null until the tolerance spinner reports a selection
     * or state is restored.
     */
    private Integer startTolerance;
    private Switch repeatRideSwitch;
    /**
     * Repeat-until time in Unix seconds; null until chosen in the dialog or restored.
     */
    private Integer repeatUntil;
    private String currency;
    /**
     * Currency codes parallel to the spinner labels: spinner position i selects
     * currencyValues.get(i).
     */
    private List<String> currencyValues;
    /**
     * Shown as the price field's hint and returned by getPriceOrDefault when the typed price does
     * not parse.
     */
    private Double priceDefault;
    /**
     * Count starting at 1; the passengers spinner position is always this value minus 1.
     */
    private Integer passengers;
    /**
     * When false, isRepeatUntilTimeValid returns false at once, with no color change or toast.
     */
    private boolean validateRepeatUntil = true;

    /**
     * Updates only the field; unlike showRepeatUntilTime it does not rewrite the repeat-until text
     * view.
     */
    private void setRepeatUntilTime(Integer repeatUntilTime) {
        repeatUntil = repeatUntilTime;
    }

    /**
     * Applies the same collapse-to-null rule as setStartTime but does not touch startTimeView. A
     * null argument throws, because equals is called on it.
     */
    private void setStartTimeIfChanged(Integer startTime) {
        if (startTime.equals(startTimeDefault)) {
            //Same as the default, so no explicit start time is needed
            this.startTime = null;
        } else {
            this.startTime = startTime;
        }
    }

    /**
     * Looks up the route between the two addresses off the main thread. With either address
     * missing it shows no route at once. Otherwise the save button is disabled and the progress
     * view shown, the lookup runs, and the result goes to displayRoute. The updatePrice flag
     * passes straight through to decide whether the default price is recomputed.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchRoute(final boolean updatePrice) {
        if (startAddressView.getAddress() == null || endAddressView.getAddress() == null) {
            displayRoute(null, updatePrice);
            return;
        }

        // Disable create button during route lookup
        TextView saveButton = getActivity().findViewById(R.id.save);
        // Keeps the form from being saved while the route is still loading; onPostExecute enables
        // the button again.
        saveButton.setEnabled(false);
        new AsyncTask<Address, Void, Route>() {
            private Exception exception;

            protected Route doInBackground(Address... addresses) {
                try {
                    // With fewer than two addresses no exception is recorded, so onPostExecute
                    // shows an empty route without a toast.
                    if (addresses != null && addresses.length == 2) {
                        // Each point is sent as "latitude,longitude"; for example, latitude 52.5
                        // and longitude 13.4 give "52.5,13.4".
                        return routeService.getRoute(addresses[0].getLatitude() + "," + addresses[0].getLongitude(),
                                addresses[1].getLatitude() + "," + addresses[1].getLongitude());
                    }
                } catch (Exception e) {
                    exception = e;
                }
                // Null stands for both failure and missing input; only the stored exception tells
                // them apart.
                return null;
            }

            protected void onPostExecute(Route route) {
                // The lookup can finish after the activity is gone, so this returns before
                // touching any view.
                if(getActivity() == null || getActivity().isFinishing()){
                    //Activity finished. There is no need to possibly show a Toast Message.
                    return;
                }

                RelativeLayout progressBar = getActivity().findViewById(R.id.fragmentRouteProgress);
                progressBar.setVisibility(View.GONE);
                TextView saveButton = getActivity().findViewById(R.id.save);
                saveButton.setEnabled(true);
                // On failure the user sees a toast and the route is cleared, so an old route from
                // earlier addresses is not left on screen.
                if (exception != null) {
                    Log.e(LOG_TAG, "Failed to download or parse route", exception);
                    Toast.makeText(getActivity(), getString(R.string.noConnectionBetweenAddresses), Toast.LENGTH_LONG).show();
                    displayRoute(null, updatePrice);
                    return;
                }
                displayRoute(route, updatePrice);
            }

            // Runs on the main thread before doInBackground, so the progress view is visible for
            // the whole lookup.
            protected void onPreExecute() {
                RelativeLayout progressBar = getActivity().findViewById(R.id.fragmentRouteProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }.execute(startAddressView.getAddress(), endAddressView.getAddress());
    }

    /**
     * Fetches the time-zone ID at the start address and, if its offset differs from the current
     * zone, shifts the stored start and repeat-until times so they keep the same wall-clock
     * reading. Example: current zone UTC+1 (3,600,000 ms), new zone UTC+3 (10,800,000 ms) gives a
     * delta of -7,200,000 ms, or -7200 s. A start of 12:00 local, which is 11:00 UTC, becomes
     * 09:00 UTC, which is again 12:00 in the new zone.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchTimeZone() {
        if (startAddressView.getAddress() == null) {
            return;
        }

        new AsyncTask<Address, Void, String>() {
            private Exception exception;

            protected String doInBackground(Address... addresses) {
                try {
                    return routeService.getTimeZoneId(addresses[0].getLatitude(), addresses[0].getLongitude());
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            protected void onPostExecute(String timeZoneId) {
                if(getActivity() == null || getActivity().isFinishing()){
                    //Activity finished. There is no need to possibly show a Toast Message.
                    return;
                }
                if (exception != null) {
                    Log.e(LOG_TAG, "Failed to download or parse time zone", exception);
                    Toast.makeText(getActivity(), getString(R.string.failedToFindStartAddressTimezone), Toast.LENGTH_LONG).show();
                } else {
                    // Both offsets are taken at the current start instant, so daylight-saving
                    // rules in effect at that moment apply. A start of 0 ("now") evaluates them at
                    // the epoch.
                    long currentTimeMillis = getStartTime().intValue() * 1000L;
                    TimeZone currentTimeZone = TimeZone.getTimeZone(timeZone);
                    TimeZone targetTimeZone = TimeZone.getTimeZone(timeZoneId);

                    // Adjust time for potential change in time zone
                    int timeZoneDelta = currentTimeZone.getOffset(currentTimeMillis) - targetTimeZone.getOffset(currentTimeMillis);
                    if (timeZoneDelta != 0) {
                        Toast.makeText(getActivity(), getString(R.string.startAddressTimeZoneHasChanged), Toast.LENGTH_SHORT).show();
                    }

                    // The new zone is stored whether or not the offset changed, so later
                    // formatting and pickers use it.
                    setTimeZone(timeZoneId);

                    if (timeZoneDelta != 0) {
                        // A start of 0 means "now" and is not a clock time, so it is not shifted.
                        if (getStartTime().intValue() != 0) {
                            // The delta is in milliseconds, and dividing by 1000 converts it to
                            // the seconds the times are kept in. The result goes through
                            // setStartTimeIfChanged, so a shifted time equal to the default
                            // becomes null.
                            setStartTimeIfChanged(getStartTime().intValue() + timeZoneDelta / 1000);
                        }
                        if (getRepeatUntilTime() != null) {
                            setRepeatUntilTime(getRepeatUntilTime().intValue() + timeZoneDelta / 1000);
                        }
                    }
                }
            }
        }.execute(startAddressView.getAddress());
    }

    /**
     * Static helper run after every spinner choice and dialog answer. It revalidates both address
     * views and the repeat-until time. The boolean from isRepeatUntilTimeValid is discarded, so it
     * is called only for its red color and toast.
     */
    static void onFormChanged(NewDrideFragment detailsFragment) {
        detailsFragment.startAddressView.validate();
        detailsFragment.endAddressView.validate();
        detailsFragment.isRepeatUntilTimeValid();
    }

    private Double getPriceDefault() {
        return priceDefault;
    }

    /**
     * Parses the price field with Double.valueOf, so empty text or a decimal comma such as "3,5"
     * gives null and callers fall back to the default; "3.5" gives 3.5.
     */
    private Double getPrice() {
        try {
            return Double.valueOf(((TextView) getActivity().findViewById(R.id.price)).getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads back the keys written by onSaveInstanceState. The order matters: the time zone comes
     * before the start times because they format with it. startTimeDefault comes before startTime
     * because setStartTimeDefault clears startTime and setStartTime compares against the default.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Defaults are restored even when absent; getParcelable returns null for a missing key, so
        // the default becomes null.
        startAddressView.setAddressDefault((Address) savedInstanceState.getParcelable("startAddressDefault"));
        // An explicit address is present only when it differed from the default at save time;
        // otherwise the default stands.
        if (savedInstanceState.containsKey("startAddress")) {
            startAddressView.setAddress((Address) savedInstanceState.getParcelable("startAddress"));
        }
        endAddressView.setAddressDefault((Address) savedInstanceState.getParcelable("endAddressDefault"));
        if (savedInstanceState.containsKey("endAddress")) {
            endAddressView.setAddress((Address) savedInstanceState.getParcelable("endAddress"));
        }
        if (savedInstanceState.containsKey("timeZone")) {
            setTimeZone(savedInstanceState.getString("timeZone"));
        }
        if (savedInstanceState.containsKey("startTimeDefault")) {
            setStartTimeDefault(savedInstanceState.getInt("startTimeDefault"));
        }
        if (savedInstanceState.containsKey("startTime")) {
            setStartTime(savedInstanceState.getInt("startTime"));
        }
        if (savedInstanceState.containsKey("startTolerance")) {
            startTolerance = savedInstanceState.getInt("startTolerance");
        }
        if (savedInstanceState.containsKey("repeatRideSwitch")) {
            boolean isRepeatRide = savedInstanceState.getBoolean("repeatRideSwitch");
            repeatRideSwitch.setChecked(isRepeatRide);
            // The switch only reacts to clicks, so restoring its checked state does not show or
            // hide the repeat section by itself.
            setRepeatSectionVisible(isRepeatRide);
        }
        if (savedInstanceState.containsKey("repeatDayScheme")) {
            setRepeatDayScheme(savedInstanceState.getString("repeatDayScheme"));
        }
        if (savedInstanceState.containsKey("repeatUntilTime")) {
            // showRepeatUntilTime sets both the field and the text, unlike setRepeatUntilTime.
            showRepeatUntilTime(savedInstanceState.getInt("repeatUntilTime"));
        }
        if (savedInstanceState.containsKey("currency")) {
            // setCurrency matches against the currency list already built in onActivityCreated,
            // before the saved list is read below.
            setCurrency(savedInstanceState.getString("currency"));
        }
        if (savedInstanceState.containsKey("priceDefault")) {
            setPriceDefault(savedInstanceState.getDouble("priceDefault"));
        }
        if (savedInstanceState.containsKey("price")) {
            setPrice(savedInstanceState.getDouble("price"));
        }
        if (savedInstanceState.containsKey("passengers")) {
            setPassengers(savedInstanceState.getInt("passengers"));
        }
        if (savedInstanceState.containsKey("comment")) {
            setComment(savedInstanceState.getString("comment"));
        }
        if (savedInstanceState.containsKey("shared")) {
            setShared(savedInstanceState.getBoolean("shared"));
        }
        final String routeJson = savedInstanceState.getString("route");
        final String currencyValues = savedInstanceState.getString("currencyValues");
        try {
            if (routeJson != null && !routeJson.isEmpty()) {
                // Passing false keeps the priceDefault restored above instead of recomputing it
                // from the route.
                displayRoute(routeSerializer.deserialize(routeJson, Route.class), false);
            }
            if (currencyValues != null && !currencyValues.isEmpty()) {
                routeSerializer.deserializeList(currencyValues, this.currencyValues, String.class);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to deserialize", e);
        }
    }

    /**
     * GONE frees the layout space of the days, the label and the date, not just hiding them.
     */
    void setRepeatSectionVisible(boolean visible) {
        getActivity().findViewById(R.id.repeatDays).setVisibility(visible ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.repeatUntilTimeLabel).setVisibility(visible ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.repeatUntilTime).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the value and shows it as a date only, in the current zone, with a leading space. The
     * multiplication is done in long because, for example, 1,700,000,000 s times 1000 exceeds the
     * int range.
     */
    public void showRepeatUntilTime(Integer repeatUntilTime) {
        repeatUntil = repeatUntilTime;
        if (repeatUntilTime == null) {
            repeatUntilTimeView.setText(null);
            return;
        }
        repeatUntilTimeView.setText(" " + FormatUtils.formatDate(repeatUntilTime.longValue() * 1000L, timeZone, getActivity()));
    }

    /**
     * Stores the route, hands it to the route fragment, and fills the duration and distance label.
     * With updatePrice set, it resets the default price from the distance and the per-unit price
     * preference. A null route, or one without a distance, clears the label and leaves the price
     * default as it was.
     */
    public void displayRoute(Route route, boolean updatePrice) {
        if (getActivity() == null)
            return;

        this.route = route;
        ((NewActivity) getActivity()).getRouteFragment().showTrip(route, BaseSignInActivity.isDonationEnabled());
        TextView distanceAndDurationText = (TextView) getActivity().findViewById(R.id.durationDistance);
        if(route == null || route.getDistance() == null){
            distanceAndDurationText.setText("");
            return;
        }

        // Traced: a 50,000 m route outside a US or UK locale with preference "20" gives 20 × 50 /
        // 100 = 10, so the default is 10.0. In a US or UK locale the distance is first divided by
        // 1.609344, so 16,093.44 m becomes 10.0 units.
        if(updatePrice) {
            final double distance;
            if (FormatUtils.isUsOrUkLocale()) {
                distance = route.getDistance() / 1.609344;
            } else {
                distance = route.getDistance();
            }
            final double distanceInKm = distance / 1000d;
            final String pricePerUnitKey = getString(BaseSignInActivity.isDonationEnabled() ? R.string.prefKeyRiderPricePerUnit : R.string.prefKeyDriverPricePerUnit);
            final SharedPreferences preferences = AppSession.getInstance().getPreferences();
            final String price = preferences != null ? preferences.getString(pricePerUnitKey, "0") : "0";
            // The preferences screen accepts a decimal comma, as in "3,5". A missing preference
            // or missing preferences object counts as "0".
            final Double pricePerDistanceUnit = Double.valueOf(price.replace(',', '.'));
            // Math.round returns a long, so the default is always a whole number; 2.5 rounds to
            // 3.0.
            setPriceDefault(Double.valueOf(Math.round(pricePerDistanceUnit * distanceInKm / 100d)));
        }
        // The distance is formatted from the raw route value, not the converted one used for the
        // price.
        distanceAndDurationText.setText(FormatUtils.formatDuration(route.getDuration(), false) + " / " + FormatUtils.formatDistance(route.getDistance(),false, getActivity()));
    }

    /**
     * A null argument unchecks the box.
     */
    public void setShared(Boolean shared) {
        CheckBox button = (CheckBox) getActivity().findViewById(R.id.shareCheckbox);
        button.setChecked(shared == null ? false : shared.booleanValue());
    }

    /**
     * Picking the default clears the text so the hint, which shows the default, is visible. Any
     * other time is shown with a leading space. For example, with default 0 the "now" choice
     * stores null. A null argument throws.
     */
    public void setStartTime(Integer startTime) {
        if (startTime.equals(startTimeDefault)) {
            startTimeView.setText(null);
            this.startTime = null;
        } else {
            startTimeView.setText(" " + FormatUtils.formatDateTime(startTime.longValue() * 1000L, timeZone, getActivity()));
            this.startTime = startTime;
        }
    }

    /**
     * Resets any explicit start time. The hint reads "now" for 0 or the formatted time otherwise,
     * so the time zone must already be set.
     */
    public void setStartTimeDefault(Integer startTimeDefault) {
        this.startTimeDefault = startTimeDefault;
        startTime = null;
        startTimeView.setHint(startTimeDefault.intValue() == 0 ? getString(R.string.nowLeftPadded) : " " + FormatUtils.formatDateTime(startTimeDefault.longValue() * 1000L, timeZone, getActivity()));
    }

    /**
     * Only stores the ID; text already shown is not reformatted.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns true when the repeat-until time is missing or not after the start time.
     */
    public boolean isRepeatUntilTimeValid() {
        // Also returns false, without checking or recoloring, when validation is switched off or
        // the repeat switch is off. With a start of 0 ("now"), any positive repeat-until time
        // passes. With start and repeat-until both 1,700,000,000, the result is true.
        if (!validateRepeatUntil || !isRepeatRideChecked())
            return false;

        if (getRepeatUntilTime() == null) {
            repeatUntilTimeView.setTextColor(Color.RED);
            Toast.makeText(getContext(), getContext().getString(R.string.missingRepeatUntilTime), Toast.LENGTH_LONG).show();
            return true;
        } else if (getRepeatUntilTime() <= getStartTime()) {
            repeatUntilTimeView.setTextColor(Color.RED);
            Toast.makeText(getContext(), getContext().getString(R.string.invalidRepeatUntilTime), Toast.LENGTH_LONG).show();
            return true;
        } else {
            // The valid case resets the color in case an earlier check had turned it red.
            repeatUntilTimeView.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }
        return false;
    }

    /**
     * Writes each value only when it is set, so the containsKey checks in restoreState can tell
     * "unset" from "set". Addresses equal to their defaults are left out, and startTime is stored
     * only when it differs from the default, because otherwise the field is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (startAddressView.getAddressDefault() != null) {
            outState.putParcelable("startAddressDefault", startAddressView.getAddressDefault());
        }
        if (startAddressView.getAddress() != null && !startAddressView.getAddress().equals(startAddressView.getAddressDefault())) {
            outState.putParcelable("startAddress", startAddressView.getAddress());
        }
        if (endAddressView.getAddressDefault() != null) {
            outState.putParcelable("endAddressDefault", endAddressView.getAddressDefault());
        }
        if (endAddressView.getAddress() != null && !endAddressView.getAddress().equals(endAddressView.getAddressDefault())) {
            outState.putParcelable("endAddress", endAddressView.getAddress());
        }
        if (timeZone != null) {
            outState.putString("timeZone", timeZone);
        }
        if (startTimeDefault != null) {
            outState.putInt("startTimeDefault", startTimeDefault);
        }
        if (startTime != null) {
            outState.putInt("startTime", startTime);
        }
        if (startTolerance != null) {
            outState.putInt("startTolerance", startTolerance);
        }
        if (repeatRideSwitch != null) {
            outState.putBoolean("repeatRideSwitch", repeatRideSwitch.isChecked());
        }
        String repeatDayScheme = getRepeatDayScheme();
        if (repeatDayScheme != null) {
            outState.putString("repeatDayScheme", repeatDayScheme);
        }
        if (repeatUntil != null) {
            outState.putInt("repeatUntilTime", repeatUntil);
        }
        if (currency != null) {
            outState.putString("currency", getCurrency());
        }
        if (getPriceDefault() != null) {
            outState.putDouble("priceDefault", getPriceDefault());
        }
        // The price is taken from the field text, so unparsable input is not saved.
        if (getPrice() != null) {
            outState.putDouble("price", getPrice());
        }
        if (passengers != null) {
            outState.putInt("passengers", passengers);
        }
        if (getComment() != null) {
            outState.putString("comment", getComment());
        }
        if (getShared() != null) {
            outState.putBoolean("shared", getShared());
        }
        try {
            if (route != null) {
                String routeJson = routeSerializer.serialize(route);
                outState.putString("route", routeJson);
            }
            if (currencyValues != null) {
                String currencyValuesJson = routeSerializer.serialize(currencyValues);
                outState.putString("currencyValues", currencyValuesJson);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to serialize route", e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Disconnects the activity's location client while the fragment is not in front; onResume
     * calls ensureLocationClient again.
     */
    public void onPause() {
        super.onPause();
        if (((BaseSignInActivity) getActivity()).locationClient != null) {
            ((BaseSignInActivity) getActivity()).locationClient.disconnect();
        }
    }

    public void onResume() {
        super.onResume();
        // the localize button reads the location through this client
        ((BaseSignInActivity) getActivity()).ensureLocationClient();
        ((BaseSignInActivity) getActivity()).requestLocationPermission();
    }

    /**
     * Takes a View so it can be used as a click handler. The dialog gets no arguments and finds
     * this fragment through NewActivity.getDetailsFragment.
     */
    public void clickedRepeatUntilTime(View view) {
        if (getActivity().isFinishing()) {
            return;
        }
        RepeatUntilTimeDialog fragment = new RepeatUntilTimeDialog();
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Same pattern as clickedRepeatUntilTime, opening the start-time dialog.
     */
    public void clickedStartTime(View view) {
        if (getActivity().isFinishing()) {
            return;
        }
        StartTimeDialog fragment = new StartTimeDialog();
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Returns the field's current text, which is empty when nothing was typed.
     */
    public String getComment() {
        String comment = ((EditText) getActivity().findViewById(R.id.comment)).getText().toString();
        return comment;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getPassengers() {
        return passengers;
    }

    /**
     * A parsable typed price wins; otherwise the default from the route or from initDefaultValues
     * is used.
     */
    public Double getPriceOrDefault() {
        return getPrice() != null ? getPrice() : getPriceDefault();
    }

    /**
     * Builds one digit per checked day, 1 for Sunday through 7 for Saturday, always in that order
     * whatever the on-screen order. Monday, Wednesday and Friday give "246". With no day checked
     * it returns null, which onSaveInstanceState then omits.
     */
    public String getRepeatDayScheme() {
        String scheme = "";
        if (((CheckBox) getActivity().findViewById(R.id.sunCheckbox)).isChecked()) {
            scheme = scheme + 1;
        }
        if (((CheckBox) getActivity().findViewById(R.id.monCheckbox)).isChecked()) {
            scheme = scheme + 2;
        }
        if (((CheckBox) getActivity().findViewById(R.id.tueCheckbox)).isChecked()) {
            scheme = scheme + 3;
        }
        if (((CheckBox) getActivity().findViewById(R.id.wedCheckbox)).isChecked()) {
            scheme = scheme + 4;
        }
        if (((CheckBox) getActivity().findViewById(R.id.thuCheckbox)).isChecked()) {
            scheme = scheme + 5;
        }
        if (((CheckBox) getActivity().findViewById(R.id.friCheckbox)).isChecked()) {
            scheme = scheme + 6;
        }
        if (((CheckBox) getActivity().findViewById(R.id.satCheckbox)).isChecked()) {
            scheme = scheme + 7;
        }
        return scheme.isEmpty() ? null : scheme;
    }

    public Integer getRepeatUntilTime() {
        return repeatUntil;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Reads the checkbox, so the result is never null despite the Boolean type.
     */
    public Boolean getShared() {
        CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.shareCheckbox);
        return checkBox.isChecked();
    }

    /**
     * Sets up services, view references and listeners first, applies signed-in defaults next, and
     * restores saved state last, so restored values override the defaults.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        routeService = DirectionsClient.getInstance();
        routeSerializer = new DrideSerializer();
        startAddressView = (AddressTextView) getActivity().findViewById(R.id.startAddress);
        endAddressView = (AddressTextView) getActivity().findViewById(R.id.endAddress);
        startTimeView = (TextView) getActivity().findViewById(R.id.startTime);
        repeatUntilTimeView = (TextView) getActivity().findViewById(R.id.repeatUntilTime);
        //A default start time of 0 stands for "now".
        startTimeDefault = Integer.valueOf(0);
        // Used until a lookup for the start address supplies that address's zone.
        timeZone = TimeZone.getDefault().getID();
        // A start change updates the route fragment, refetches the route and also refetches the
        // time zone; an end change does not refetch the time zone.
        startAddressView.setOnAddressChangedListener(new AddressTextView.OnAddressChangedListener() {
            public void onAddressChanged(Address address, boolean updatePrice) {
                // The callback can arrive after the fragment is detached, when getActivity() would
                // be null.
                if(isAdded()) {
                    ((NewActivity) getActivity()).getRouteFragment().setStartAddress(NewDrideFragment.this.startAddressView.getAddress(), BaseSignInActivity.isDonationEnabled());
                    NewDrideFragment.this.fetchRoute(updatePrice);
                    NewDrideFragment.this.fetchTimeZone();
                }
            }
        });
        endAddressView.setOnAddressChangedListener(new AddressTextView.OnAddressChangedListener() {
            public void onAddressChanged(Address address, boolean updatePrice) {
                if(isAdded()) {
                    ((NewActivity) getActivity()).getRouteFragment().setEndAddress(NewDrideFragment.this.endAddressView.getAddress(), BaseSignInActivity.isDonationEnabled());
                    NewDrideFragment.this.fetchRoute(updatePrice);
                }
            }
        });
        ((Spinner) getActivity().findViewById(R.id.startTimeTolerance)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                startTolerance = TOLERANCE_OPTIONS[i];
                NewDrideFragment.onFormChanged(NewDrideFragment.this);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        repeatRideSwitch = (Switch) getActivity().findViewById(R.id.repeatRideSwitch);
        // A click listener, not a checked-change listener, so only user clicks change the
        // section's visibility; code that calls setChecked shows or hides the section itself.
        repeatRideSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setRepeatSectionVisible(((Switch) view).isChecked());
            }
        });
        getActivity().findViewById(R.id.repeatRideLabel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                repeatRideSwitch.toggle();
                // toggle() alone would not fire the click listener, so callOnClick runs the same
                // visibility update.
                repeatRideSwitch.callOnClick();
            }
        });
        // When the week starts on Monday (Calendar.MONDAY is 2), the Sunday view is moved to the
        // end of the row; the day digits in the scheme do not change.
        if (Calendar.getInstance().getFirstDayOfWeek() == 2) {
            LinearLayout sunday = (LinearLayout) getActivity().findViewById(R.id.sun);
            LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.repeatDays);
            container.removeView(sunday);
            container.addView(sunday);
        }
        // Lets a tap on a day's text toggle its checkbox; the same pattern repeats for each day
        // below.
        getActivity().findViewById(R.id.sunText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.sunCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.monText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.monCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.tueText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.tueCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.wedText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.wedCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.thuText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.thuCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.friText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.friCheckbox)).toggle();
            }
        });
        getActivity().findViewById(R.id.satText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((CheckBox) getActivity().findViewById(R.id.satCheckbox)).toggle();
            }
        });
        // Labels and codes come from FormatUtils.addCurrencies as parallel lists.
        final Spinner currencySpinner = (Spinner) getActivity().findViewById(R.id.currency);
        List<String> currencyLabels = new ArrayList<String>();
        currencyValues = new ArrayList<String>();
        FormatUtils.addCurrencies(currencyLabels, currencyValues);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                // The closed spinner shows only the first three characters of the selected label,
                // so every label must be at least three characters long.
                text.setText(((Spinner) parent).getSelectedItem().toString().substring(0, 3));
                return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(currencyLabels);
        currencySpinner.setAdapter(adapter);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the position to the code through the parallel list, then revalidates the
                // form.
                currency = currencyValues.get(i);
                NewDrideFragment.onFormChanged(NewDrideFragment.this);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        final Spinner passengersSpinner = (Spinner) getActivity().findViewById(R.id.passengers);
        List<String> passengersLabels = new ArrayList<String>();
        // Offers counts 1 to 100, so position 0 is 1 and position 99 is 100.
        for (int i = 1; i <= 100; i++) {
            passengersLabels.add(String.valueOf(i));
        }
        ArrayAdapter<String> passengersAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setText(((Spinner) parent).getSelectedItem().toString());
                return text;
            }
        };
        passengersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        passengersAdapter.addAll(passengersLabels);
        passengersSpinner.setAdapter(passengersAdapter);
        passengersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 2, for example, gives 3.
                passengers = i + 1;
                NewDrideFragment.onFormChanged(NewDrideFragment.this);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ((TextView) getActivity().findViewById(R.id.shareLabel)).setText(getString(R.string.shareDrideOn, AppSession.getInstance().getAppName()));
        ((TextView) getActivity().findViewById(R.id.shareLabel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the label flips the checkbox through setShared.
                setShared(!getShared());
            }
        });
        // Defaults need the session and preferences, so they are set only when signed in.
        if (AppSession.getInstance().isSignedIn()) {
            initDefaultValues();
        }

        restoreState(savedInstanceState);
    }

    /**
     * Never null once onActivityCreated has set the default; 0 means "now".
     */
    public Integer getStartTime() {
        return startTime == null ? startTimeDefault : startTime;
    }

    public Integer getStartTolerance() {
        return startTolerance;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Reads the switch view directly rather than the repeatRideSwitch field.
     */
    public boolean isRepeatRideChecked() {
        return ((Switch) getActivity().findViewById(R.id.repeatRideSwitch)).isChecked();
    }

    /**
     * Sets labels for donation mode or not. In edit mode, when the intent carries
     * "com.symebex.drideId", it only relabels. For a new dride it also sets sharing, passengers (1
     * with donation, 3 without), tolerance index 1, currency from the preference, and a default
     * price of 0.
     */
    public void initDefaultValues() {
        String priceLabel = getString(BaseSignInActivity.isDonationEnabled() ?
                R.string.offeredContribution: R.string.requestedContribution);
        priceLabel = priceLabel + " " + getString(BaseSignInActivity.isDonationEnabled() ?
                R.string.perPassenger : R.string.perSeat);
        ((TextView)getActivity().findViewById(R.id.priceLabel)).setText(priceLabel);
        ((TextView) getActivity().findViewById(R.id.repeatRideLabel)).setText(getString(R.string.repeatRide, AppSession.getInstance().getDrideType()));
        if (!AppSession.getInstance().isSharingEnabled()) {
            ((CheckBox) getActivity().findViewById(R.id.shareCheckbox)).setVisibility(View.GONE);
            ((TextView) getActivity().findViewById(R.id.shareLabel)).setVisibility(View.GONE);
        }

        final Button createOrUpdateRideButton = getActivity().findViewById(R.id.save);
        final TextView passengersOrSeatsLabel = getActivity().findViewById(R.id.passengersLabel);
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("com.symebex.drideId")) {
            if (BaseSignInActivity.isDonationEnabled()) {
                createOrUpdateRideButton.setText(R.string.updateRide);
            } else {
                createOrUpdateRideButton.setText(R.string.updateDrive);
                passengersOrSeatsLabel.setText(getString(R.string.seats));
            }
        } else {
            // Without sharing support the dride is always shared; otherwise the preference decides
            boolean shareRideByDefault = !AppSession.getInstance().isSharingEnabled()
                    || AppSession.getInstance().getPreferences().getBoolean(getString(BaseSignInActivity.isDonationEnabled() ? R.string.prefKeyRiderShareByDefault : R.string.prefKeyDriverShareByDefault), true);
            setShared(shareRideByDefault);

            if (BaseSignInActivity.isDonationEnabled()) {
                createOrUpdateRideButton.setText(R.string.createRide);
                setPassengers(1);
            } else {
                createOrUpdateRideButton.setText(R.string.createDrive);
                passengersOrSeatsLabel.setText(getString(R.string.seats));
                setPassengers(3);
            }
            ((Spinner) getActivity().findViewById(R.id.startTimeTolerance)).setSelection(1);
            // A missing preference gives "", which is not in the list, so setCurrency falls back
            // to the first currency.
            setCurrency(AppSession.getInstance().getPreferences().getString(getString(R.string.prefKeyCurrency), ""));
            setPriceDefault(0.0);
        }
        ((BaseSignInActivity) getActivity()).updateToolbarBackground();
    }

    public void setComment(String comment) {
        ((EditText) getActivity().findViewById(R.id.comment)).setText(comment);
    }

    /**
     * A code not found in the list, null included, selects position 0. The field takes the list
     * entry rather than the argument, so it always holds a listed code.
     */
    public void setCurrency(String currency) {
        int selected = 0;
        if (currencyValues.contains(currency)) {
            selected = currencyValues.indexOf(currency);
        }
        this.currency = currencyValues.get(selected);
        ((Spinner) getActivity().findViewById(R.id.currency)).setSelection(selected);
    }

    /**
     * Lets the host turn off the repeat-until checks run by onFormChanged and
     * isRepeatUntilTimeValid.
     */
    public void setValidateRepeatUntil(boolean enabled) {
        validateRepeatUntil = enabled;
    }

    /**
     * Expects 1 to 100 to match the spinner entries; the position used is the count minus 1.
     */
    public void setPassengers(Integer passengers) {
        this.passengers = passengers;
        ((Spinner) getActivity().findViewById(R.id.passengers)).setSelection(passengers.intValue() - 1);
    }

    /**
     * Only inflates the layout; every view is looked up later through the activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_new_dride, viewGroup, false);
    }

    /**
     * Writes the value with String.valueOf, so 12.0 appears as "12.0".
     */
    public void setPrice(Double price) {
        ((TextView) getActivity().findViewById(R.id.price)).setText(String.valueOf(price));
    }

    /**
     * A null default becomes 0, and the hint then shows "0.0".
     */
    public void setPriceDefault(Double priceDefault) {
        this.priceDefault = priceDefault != null ? priceDefault : 0;
        ((TextView) getActivity().findViewById(R.id.price)).setHint(String.valueOf(this.priceDefault));
    }

    /**
     * A non-null scheme turns the repeat switch on, shows the section and checks each day whose
     * digit appears: "135" checks Sunday, Tuesday and Thursday. Null leaves the switch and days as
     * they were.
     */
    public void setRepeatDayScheme(String repeatDayScheme) {
        if (repeatDayScheme == null) {
            return;
        }
        ((Switch) getActivity().findViewById(R.id.repeatRideSwitch)).setChecked(true);
        setRepeatSectionVisible(true);
        ((CheckBox) getActivity().findViewById(R.id.sunCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(1)));
        ((CheckBox) getActivity().findViewById(R.id.monCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(2)));
        ((CheckBox) getActivity().findViewById(R.id.tueCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(3)));
        ((CheckBox) getActivity().findViewById(R.id.wedCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(4)));
        ((CheckBox) getActivity().findViewById(R.id.thuCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(5)));
        ((CheckBox) getActivity().findViewById(R.id.friCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(6)));
        ((CheckBox) getActivity().findViewById(R.id.satCheckbox)).setChecked(repeatDayScheme.contains(String.valueOf(7)));
    }

    /**
     * Edits the repeat-until date in the fragment's time zone, starting from its current value.
     * The negative button's label and its fallback value both depend on isLastDaySelected at
     * creation time: "minimum" with getNextDayTime when it is true, "maximum" with
     * getLastSelectableTime otherwise.
     */
    public static class RepeatUntilTimeDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            final NewDrideFragment fragment = ((NewActivity) getActivity()).getDetailsFragment();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final DayPicker dayPicker = new DayPicker(fragment.timeZone, getActivity());
            dayPicker.setTime(fragment.getRepeatUntilTime(), fragment.timeZone);
            builder.setTitle(getString(R.string.timezone) + " " + fragment.timeZone);
            builder.setView(dayPicker);
            // Computed once from the initial selection, before the user changes anything in the
            // picker.
            final Integer fallbackTimestamp = dayPicker.isLastDaySelected() ? dayPicker.getNextDayTime(fragment.timeZone) : dayPicker.getLastSelectableTime(fragment.timeZone);
            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The button can be pressed while the activity is finishing; the fragment is
                    // then left unchanged.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // The other button applies the fallback computed when the dialog was built.
                    fragment.showRepeatUntilTime(which == DialogInterface.BUTTON_POSITIVE ? dayPicker.getSelectedTime(fragment.timeZone) : fallbackTimestamp);
                    // Reruns validation so a date that is not after the start time turns red at
                    // once.
                    NewDrideFragment.onFormChanged(fragment);
                }
            };
            builder.setPositiveButton(android.R.string.ok, dialogListener);
            builder.setNegativeButton(dayPicker.isLastDaySelected() ? R.string.minimum : R.string.maximum, dialogListener);
            return builder.create();
        }
    }

    /**
     * The positive button applies the picked time. The other button passes startTimeDefault, which
     * setStartTime turns into null, so the hint shows the default again.
     */
    public static class StartTimeDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            final NewDrideFragment fragment = ((NewActivity) getActivity()).getDetailsFragment();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final DayTimePicker dayTimePicker = new DayTimePicker(fragment.timeZone, getActivity());
            dayTimePicker.setTime(fragment.getStartTime(), fragment.timeZone);
            builder.setTitle(getString(R.string.timezone) + " " + fragment.timeZone);
            builder.setView(dayTimePicker);
            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // For example, with default 0 the other button stores null and getStartTime
                    // returns 0, meaning "now".
                    fragment.setStartTime(which == DialogInterface.BUTTON_POSITIVE ? dayTimePicker.getSelectedTime(fragment.timeZone) : fragment.startTimeDefault);
                    NewDrideFragment.onFormChanged(fragment);
                }
            };
            builder.setPositiveButton(android.R.string.ok, dialogListener);
            builder.setNegativeButton(R.string.defaultButton, dialogListener);
            return builder.create();
        }
    }
}
