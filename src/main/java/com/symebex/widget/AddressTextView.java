package com.symebex.widget;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.activity.BaseSignInActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A view for entering an address using Geocoder autocomplete, optionally with a default address.
 */
public class AddressTextView extends AutoCompleteTextView {

    /**
     * Interface definition for callbacks to be invoked when the state (text or chosen address) is
     * changed.
     */
    public interface OnAddressChangedListener {
        /**
         * Called when the state is changed.
         *
         * @param address the new chosen address, or null, if not a complete address is chosen
         * @param userInitiated whether the change was the result of user-initiated input; e.g.
         *            choosing from the drop-down list, clearing, or doing current location
         */
        void onAddressChanged(Address address, boolean userInitiated);
    }

    /**
     * Suggestions come only from GeocoderHandler writing into this adapter. The filter below never
     * changes the adapter's contents, so typing alone does not shrink or reorder the list.
     */
    private class AddressAdapter extends ArrayAdapter<Address> {
        private final Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return FormatUtils.formatAddress((Address) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Returns empty results, and publishResults ignores them, so the list stays
                // whatever the last geocoder lookup left.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Do nothing
            }
        };

        public AddressAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout must contain a TextView with id R.id.text; its text is replaced with
            // the formatted address.
            View v = super.getView(position, convertView, parent);
            ((TextView) v.findViewById(R.id.text)).setText(FormatUtils.formatAddress(getItem(position)));
            return v;
        }
    }

    /**
     * Created in init on the view's thread, so handleMessage runs on that thread; the lookup itself
     * runs in the background and posts its results back. Only messages with what == 0 are
     * handled, and their obj must be the String to look up.
     */
    private static class GeocoderHandler extends Handler {
        private Context context;
        private ArrayAdapter<Address> adapter;
        private Geocoder geocoder;

        public GeocoderHandler(Context context, ArrayAdapter<Address> adapter, Geocoder geocoder) {
            this.context = context;
            this.adapter = adapter;
            this.geocoder = geocoder;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                // update the adapter to use the new addresses, looked up off this thread because
                // the geocoder blocks on the network; one at a time, so the latest text answers last
                final String name = (String) message.obj;
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        lookupAddresses(name);
                    }
                });
            }
        }

        private void lookupAddresses(String name) {
            try {
                // At most 10 matches are requested. Entries without a country code are dropped; if
                // none remain, the adapter keeps its previous suggestions rather than being
                // emptied.
                final List<Address> addresses = geocoder.getFromLocationName(name, 10);
                // strip addresses without a country
                if (addresses != null && !addresses.isEmpty()) {
                    Iterator<Address> iterator = addresses.iterator();
                    while (iterator.hasNext()) {
                        Address address = iterator.next();
                        if (address.getCountryCode() == null) {
                            iterator.remove();
                        }
                    }
                }

                // if there are still addresses left, output them
                if (addresses != null && !addresses.isEmpty()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Notify-on-change is off for this adapter (set in init), so clear and
                            // addAll raise no events and this explicit notify is required.
                            adapter.clear();
                            adapter.addAll(addresses);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // failureCount is static, so consecutive failures are counted across all instances
                // of this view, and any success resets it.
                failureCount = 0;
            } catch (IOException e) {
                Log.e(logTag, "Failed to get autocomplete suggestions", e);

                // notify user of failure
                failureCount += 1;
                // With FAILURE_INTERVAL at 1 every failure shows the toast; at 3 it would show on
                // the 3rd, 6th, and so on consecutive failure.
                if (failureCount % FAILURE_INTERVAL == 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.networkNA), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private class AddressTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable text) {
            // Do nothing
        }

        /**
         * Together with the delayed post in onTextChanged this debounces typing: each keystroke
         * discards the queued lookup, so only text left unchanged for 300 ms is geocoded.
         */
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // remove all outstanding lookup messages first
            handler.removeMessages(0);
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // A whole-text replacement of equal length (start 0, before == count) keeps the chosen
            // address; any other edit clears it and notifies the listener with null.
            if (start != 0 || before != count) {
                // clear the chosen address
                cancelPendingLookup();
            }

            String str = text.toString();
            // Three characters minimum, matching setThreshold(3) in init.
            if (!str.isEmpty() && str.length() >= 3) {
                // look up suggestions after a short delay
                Message msg = Message.obtain(handler, 0, str);
                handler.sendMessageDelayed(msg, 300);
            } else if (str.isEmpty()) {
                // Emptying the field restores the normal colour after validate turned it red.
                setTextColor(getResources().getColor(android.R.color.primary_text_light));
            }
        }
    }

    private static final String logTag = AddressTextView.class.getName();

    /**
     * Shared by every instance; see lookupAddresses.
     */
    private static int failureCount = 0;

    private static final int FAILURE_INTERVAL = 1;

    private ArrayAdapter<Address> adapter;

    private Address address;

    private Address defaultAddress;

    private boolean determinationEnabled = false;

    private Geocoder geocoder;

    private Handler handler;

    private OnAddressChangedListener listener;

    private boolean validationEnabled = true;

    /**
     * @param context Context in which to run
     * @param attrs AttributeSet for setting parameters
     */
    public AddressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor init is skipped, so adapter, geocoder and handler stay null there.
        if (!isInEditMode()) {
            init();
        }
    }

    private void reset() {
        // clear out text
        setText("");

        // cancel outstanding lookups
        cancelPendingLookup();
    }

    /**
     * Set up the adapter, geocoder and listeners.
     */
    private void init() {
        adapter = new AddressAdapter(getContext(), R.layout.autocomplete_dropdown_item_1line);
        // Lets lookupAddresses replace the whole list with a single change notification.
        adapter.setNotifyOnChange(false);
        geocoder = new Geocoder(getContext());
        handler = new GeocoderHandler(getContext(), adapter, geocoder);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click on a row that no longer exists after the adapter was
                // refilled.
                if (position < adapter.getCount()) {
                    Address newAddress = adapter.getItem(position);
                    // With determination on, the picked address is reverse-geocoded from its
                    // coordinates and applied later; the field is not updated until that finishes.
                    if (determinationEnabled) {
                        // switch to the actual location
                        geocodeAndApply(newAddress, false);
                    } else {
                        applyAddress(newAddress, true);
                    }
                }
            }
        });

        addTextChangedListener(new AddressTextWatcher());
        setThreshold(3);
        setAdapter(adapter);
    }

    /**
     * Besides dropping queued lookups, this forgets the chosen address and always reports null to
     * the listener as user-initiated.
     */
    private void cancelPendingLookup() {
        address = null;
        if (listener != null) {
            listener.onAddressChanged(null, true);
        }
        handler.removeMessages(0);
    }

    private void applyAddress(Address newAddress, boolean userInitiated) {
        // address is cleared before setText and set only afterwards because setText runs the text
        // watcher, which may call cancelPendingLookup and null the field. The listener can
        // therefore see null just before the new address.
        address = null;

        setText(FormatUtils.formatAddress(newAddress));
        setTextColor(getResources().getColor(android.R.color.primary_text_light));

        address = newAddress;
        if (listener != null) {
            listener.onAddressChanged(newAddress, userInitiated);
        }

        // remove any outstanding lookup messages
        handler.removeMessages(0);

        // hide keyboard
        if (userInitiated) {
            // When userInitiated is true the context must be a BaseSignInActivity; otherwise this
            // cast throws ClassCastException.
            BaseSignInActivity activity = (BaseSignInActivity) getContext();
            activity.hideKeyboard();
        }
    }

    /**
     * A null default leaves the previous hint on screen but still clears defaultAddress and
     * reports null to the listener.
     */
    private void applyDefaultAddress(Address newAddress, boolean userInitiated) {
        if (newAddress != null) {
            setHint(FormatUtils.formatAddress(newAddress));
        }

        // remember the default
        defaultAddress = newAddress;
        if (listener != null) {
            listener.onAddressChanged(newAddress, userInitiated);
        }
    }

    /**
     * Takes the first reverse-geocoding result for the address's coordinates. If nothing is found
     * or the lookup throws, determinedAddress itself is applied. In every case the change is
     * reported as user-initiated. Only success resets failureCount; failures here do not increment
     * it.
     */
    private void geocodeAndApply(final Address determinedAddress, final boolean asDefault) {
        new AsyncTask<Address, Void, Address>() {
            private Exception exception = null;

            @Override
            protected Address doInBackground(Address... newAddresses) {
                try {
                    // get parsed address at location
                    List<Address> addresses = geocoder.getFromLocation(determinedAddress.getLatitude(),
                            determinedAddress.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        return addresses.get(0);
                    }
                } catch (IOException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address address) {
                // if the activity is gone, bail
                if (((Activity) getContext()).isFinishing()) {
                    return;
                }

                // update the UI with the new address, if still valid
                if (address != null && exception == null) {
                    if (asDefault) {
                        applyDefaultAddress(address, true);
                    } else {
                        applyAddress(address, true);
                    }
                    failureCount = 0;
                } else if (exception == null) {
                    // fall back on nuts-and-bolts address, which may be ugly
                    if (asDefault) {
                        applyDefaultAddress(determinedAddress, true);
                    } else {
                        applyAddress(determinedAddress, true);
                    }
                } else {
                    // fall back on nuts-and-bolts address, which may be ugly
                    if (asDefault) {
                        applyDefaultAddress(determinedAddress, true);
                    } else {
                        applyAddress(determinedAddress, true);
                    }
                }
            }
        }.execute(determinedAddress);
    }

    /**
     * Gets the current address, if a valid address is selected.
     *
     * @return Address if set, null if not (the user has to choose from suggestions)
     */
    public Address getAddress() {
        // The default is returned only while the field is empty; typed text that was never chosen
        // from the list yields null.
        Address result = address;
        if (result == null) {
            if (getText().toString().isEmpty()) {
                result = defaultAddress;
            }
        }
        return result;
    }

    /**
     * Get the default address.
     *
     * @return the default address
     */
    public Address getAddressDefault() {
        return defaultAddress;
    }

    /**
     * Gets the address as a string using {@link FormatUtils#formatAddress(Address)}.
     *
     * @return the formatted address
     */
    public String getAddressString() {
        return FormatUtils.formatAddress(getAddress());
    }

    /**
     * @return currently-attached address change listener
     */
    public OnAddressChangedListener getOnAddressChangedListener() {
        return listener;
    }

    /**
     * @return true if the address has changed from the default
     */
    public boolean isAddressChangedFromDefault() {
        // Coordinates are compared for exact equality, so a point a tiny distance away counts as a
        // change. With no chosen address the result is always false.
        if (defaultAddress == null) {
            return address != null;
        } else {
            return address != null
               && (defaultAddress.getLatitude() != address.getLatitude()
               || defaultAddress.getLongitude() != address.getLongitude());
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            // validate on losing focus, as user may have navigated away w/o choosing address in
            // the dropdown
            validate();
        } else if (getAddress() == null && !getText().toString().isEmpty()) {
            // there is text, but no address, as user left w/o confirming; do this to re-filter
            setText(getText());
        }
    }

    /*
     * Transforms the button into an on/off state, and if the button is on, also uses the current
     * location. The user may have the location service disabled, etc., and a precise address isn't
     * vital, so fail quietly and update the button into an "off" state.
     */
    /**
     * Queries the most recently known location for the current location.
     *
     * @param button Button to toggle to for indicating whether the location lookup was successful
     * @param userInitiated whether this was a user-initiated request
     * @return true if there is no button or no location is available, false if the lookup started
     */
    public boolean useCurrentLocation(View button, boolean userInitiated) {
        // True is returned both when there is no button and when no location is available; false
        // means a reverse lookup is in progress.
        if (button == null) {
            // skip work if we don't have a button
            return true;
        }

        final BaseSignInActivity activity = (BaseSignInActivity) getContext();

        Location location = null;
        com.google.android.gms.common.api.GoogleApiClient apiClient = activity.locationClient;
        // The last known location is read only if the client exists, isConnected() returns true, and coarse
        // or fine location permission is granted. Otherwise the button shows the off state.
        if (apiClient != null && apiClient.isConnected()
                && (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                        permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        final Button locationButton = (Button) button;

        if (location != null) {
            locationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_location_searching, 0, 0);
            // A coordinates-only address is applied at once, so getAddress is non-null while the
            // reverse lookup runs.
            Address currentAddress = new Address(Locale.getDefault());
            currentAddress.setLatitude(location.getLatitude());
            currentAddress.setLongitude(location.getLongitude());

            // clear out current values and set coordinates
            reset();
            applyAddress(currentAddress, userInitiated);

            // look up the address at the location in the background
            final Location currentLocation = location;
            new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... unused) {
                    try {
                        // get parsed address at location
                        List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(),
                                currentLocation.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            return addresses.get(0);
                        }
                    } catch (IOException e) {
                        Log.e(logTag, "Failed to get location address", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Address address) {
                    // if the activity is gone, bail
                    if (((Activity) getContext()).isFinishing()) {
                        return;
                    }

                    // update the UI with the new address, if still valid
                    if (address != null) {
                        FormatUtils.addRefinement(address, currentLocation);
                        // use the location's actual coordinates
                        address.setLatitude(currentLocation.getLatitude());
                        address.setLongitude(currentLocation.getLongitude());

                        applyAddress(address, userInitiated);
                        locationButton.setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.ic_action_location_found, 0, 0);
                    } else {
                        locationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_location_off, 0, 0);
                    }
                }
            }.execute();

            // not on yet
            return false;
        } else {
            // no location available
            locationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_location_off, 0, 0);
            return true;
        }
    }

    /**
     * Sets the current address to display in this view.
     *
     * @param newAddress to be displayed
     */
    public void setAddress(Address newAddress) {
        applyAddress(newAddress, false);
    }

    /**
     * Sets the default address to display in this view.
     *
     * @param newAddress to be set as default; this is a fallback if the user doesn't select
     *            anything
     */
    public void setAddressDefault(Address newAddress) {
        applyDefaultAddress(newAddress, false);
    }

    /**
     * Configures whether the actual location of a selected address should be determined by a
     * reverse geocoder lookup.
     *
     * @param enable determine the actual address
     */
    public void setEnableDetermination(boolean enable) {
        determinationEnabled = enable;
    }

    /**
     * Enable or disable automatic validation on focus change
     *
     * @param enable automatic validation on focus change
     */
    public void setEnableValidation(boolean enable) {
        validationEnabled = enable;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setTextColor(getResources()
                .getColor(enabled ? android.R.color.primary_text_light : android.R.color.tertiary_text_light));
    }

    /**
     * Register a callback when the address changes.
     *
     * @param listener the callback
     */
    public void setOnAddressChangedListener(OnAddressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Validate whether the entered address is not some made-up place not chosen in the dropdown.
     *
     * @return true if the address is invalid
     */
    public boolean validate() {
        // Returns true when the input is invalid. Only non-empty text with no chosen address
        // counts as invalid, and nothing happens while validation is disabled.
        if (validationEnabled && getAddress() == null && !getText().toString().isEmpty()) {
            // an address was typed in; forbid it
            setTextColor(Color.RED);
            Toast.makeText(getContext(),
                    getContext().getString(R.string.invalidAddressChooseOneOfSuggestedAddresses),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
