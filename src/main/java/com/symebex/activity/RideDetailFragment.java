/*
 * Shows and edits the details of a ride match: pickup and drop addresses, pickup time, price,
 * currency and passenger count. An address change starts a background fetch of two routes from
 * DirectionsClient, and setDetours then fills in duration, distance, default price, default pickup
 * time and the map. Pickup time and price each hold a default plus an optional user value, and
 * updateSubmitButton switches the submit label to the propose text whenever any value differs from
 * its default. onActivityCreated must finish wiring the views, spinners and lists before
 * restoreState runs, because restoring writes through them. State is saved to the Bundle, with
 * routes and string lists stored as JSON strings.
 */
package com.symebex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.directions.DirectionsClient;
import com.symebex.model.RideState;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Route;
import com.symebex.widget.AddressTextView;
import com.symebex.widget.DayTimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must be a DetailActivity that is also a BaseSignInActivity, since both casts
 * are made on getActivity(); all widgets are looked up on the activity, not on this fragment's own
 * view.
 */
public class RideDetailFragment extends Fragment 
{
	private static final String		LOG_TAG				= RideDetailFragment.class.getName();
	private DirectionsClient		routeClient;
	private DrideSerializer		jsonMapper;
	private AddressTextView			pickupAddressView;
	private TextView				pickupTimeView;
	private AddressTextView			dropAddressView;
	/**
	 * Epoch seconds chosen by the user; null means the default is in use, because setPickupTime
	 * stores null when the value equals pickupTimeDefault.
	 */
	private Integer					pickupTime;
	private Integer					pickupTimeDefault;
	/**
	 * Time zone ID used to format pickup times; it starts as the device zone and is replaced by
	 * loadTimeZone.
	 */
	private String					timeZone;
	private String					currency;
	/**
	 * Currency codes kept parallel to the spinner labels, so spinner position i maps to
	 * currencyValues.get(i).
	 */
	private List<String>			currencyValues;
	private Integer					passengers;
	/**
	 * Labels of the passenger spinner; position i stands for i + 1 passengers.
	 */
	private List<String>			passengersEntries;
	/**
	 * Whole-number price computed from the rider route, or 0 when setPriceDefault gets null.
	 */
	private Double					priceDefault;
	private Route					riderDetour;
	private Route					driverDetour;
	/**
	 * Submit label saved before it was replaced by the propose text, so it can be put back once
	 * the edits match the defaults again.
	 */
	private String					submitButtonOrigLabel;

	
	/**
	 * Leaves the button alone once the match state is ACPT or later; the state string must be the
	 * name of a RideState constant, as valueOf requires.
	 */
	private void updateSubmitButton()
	{
		final Match match = ((DetailActivity)getActivity()).getMatch();
		if (match == null || match.getState() == null || RideState.valueOf(match.getState()).ordinal() >= RideState.ACPT.ordinal())
			return;
		
		final Button submitButton = (Button)getActivity().findViewById(R.id.submit);
		
		// Price is unchanged when the effective price equals the default, or when both are null;
		// e.g. default 12.0 with an empty field gives effective 12.0, so the label stays, while
		// typing 15 makes it propose.
		if (!pickupAddressView.isAddressChangedFromDefault() &&
			!isPickupTimeChanged() &&
			!dropAddressView.isAddressChangedFromDefault() &&
				(getEffectivePrice() != null || getPriceDefault() == null) && 
				(getEffectivePrice() == null || getEffectivePrice().equals(getPriceDefault())))
		{
			// With no saved label the current text is left as it is.
			if (submitButtonOrigLabel != null)
				submitButton.setText(submitButtonOrigLabel);
		}
		else
		{
			// The label is remembered only while the button does not already show the propose
			// text, so repeated edits never overwrite the original label with "propose".
			if (!submitButton.getText().toString().startsWith(getString(R.string.propose)))
				submitButtonOrigLabel = submitButton.getText().toString();
			submitButton.setText(R.string.propose);
		}
	}


	private Double getPriceDefault()
	{
		return priceDefault;
	}
	
	
	/**
	 * Parses the price field; empty or non-numeric text throws NumberFormatException and yields
	 * null, which means no user price.
	 */
	private Double getPrice()
	{
		try
		{
			TextView priceView = (TextView)getActivity().findViewById(R.id.price);
			return Double.valueOf(priceView.getText().toString());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
	
	
	/**
	 * pickupTime is normally already null when it equals the default; the equals check still
	 * matters if the default moves afterwards.
	 */
	private boolean isPickupTimeChanged()
	{
		return pickupTime != null && !pickupTime.equals(pickupTimeDefault);
	}
	
	
    /**
     * Time zone is restored before the pickup times because both setters format with it, and the
     * default before the user time because setPickupTime compares against the default.
     */
    private void restoreState(Bundle savedInstanceState) 
    {
        if (savedInstanceState != null) 
        {
        	// getParcelable returns null when the key is absent, so the default address is cleared
        	// in that case.
        	pickupAddressView.setAddressDefault((Address)savedInstanceState.getParcelable("pickupAddressDefault"));
        	if (savedInstanceState.containsKey("pickupAddress"))
        		pickupAddressView.setAddress((Address)savedInstanceState.getParcelable("pickupAddress"));

        	dropAddressView.setAddressDefault((Address) savedInstanceState.getParcelable("dropAddressDefault"));
        	if (savedInstanceState.containsKey("dropAddress"))
        		dropAddressView.setAddress((Address) savedInstanceState.getParcelable("dropAddress"));        	

            if (savedInstanceState.containsKey("timeZone")) 
            	setTimeZone(savedInstanceState.getString("timeZone"));
            if (savedInstanceState.containsKey("pickupTimeDefault")) 
            	setPickupTimeDefault(savedInstanceState.getInt("pickupTimeDefault"));
            if (savedInstanceState.containsKey("pickupTime")) 
            	setPickupTime(savedInstanceState.getInt("pickupTime"));
            // setCurrency looks the code up in the list filled by FormatUtils.addCurrencies in
            // onActivityCreated; an unknown code falls back to index 0.
            if (savedInstanceState.containsKey("currency")) 
            	setCurrency(savedInstanceState.getString("currency"));
            if (savedInstanceState.containsKey("priceDefault")) 
            	setPriceDefault(savedInstanceState.getDouble("priceDefault"));
            if (savedInstanceState.containsKey("price")) 
            	setPrice(savedInstanceState.getDouble("price"));

            // One catch covers all four JSON strings, so a failure on an earlier one skips the
            // rest.
            try
			{
				final String riderDetourJson = savedInstanceState.getString("riderDetour");
				final String driverDetourJson = savedInstanceState.getString("driverDetour");
				final String currencyValuesJson = savedInstanceState.getString("currencyValues");
				final String passengersEntriesJson = savedInstanceState.getString("passengersEntries");
				if (riderDetourJson != null && !riderDetourJson.isEmpty() &&
					driverDetourJson != null && !driverDetourJson.isEmpty())
					setDetours(jsonMapper.deserialize(riderDetourJson, Route.class), jsonMapper.deserialize(driverDetourJson, Route.class));
				if (currencyValuesJson != null && !currencyValuesJson.isEmpty())
					jsonMapper.deserializeList(currencyValuesJson, currencyValues, String.class);
				if (passengersEntriesJson != null && !passengersEntriesJson.isEmpty())
				{
					// The existing list is passed as the target and then handed to the spinner
					// adapter.
					jsonMapper.deserializeList(passengersEntriesJson, passengersEntries, String.class);
					setPassengersEntries(passengersEntries);
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "Failed to deserialize riderDetour", e);
			}
            
            // Passengers is restored only after the spinner entries exist, because setPassengers
            // selects position passengers - 1.
            if (savedInstanceState.containsKey("passengers")) 
            	setPassengers(savedInstanceState.getInt("passengers"));
            // getString returns null when absent, which clears any saved label.
            submitButtonOrigLabel = savedInstanceState.getString("submitButtonOrigLabel");
        }
    }
	
    
	/**
	 * Without a match or either address the detours are cleared and nothing is fetched.
	 */
	private void loadRoute() 
    {
		final Match match = ((DetailActivity)getActivity()).getMatch();
		if (match == null || pickupAddressView.getAddress() == null || dropAddressView.getAddress() == null)
			setDetours(null, null);
		else
		{
			((TextView)getActivity().findViewById(R.id.submit)).setEnabled(false);
				
			// The rider endpoints come from the match's ride route when one exists, otherwise from
			// the entered addresses.
			Address tuple1Start = pickupAddressView.getAddress(), tuple1End = dropAddressView.getAddress();
			
			if (match.getRide() != null && match.getRide().getRoute() != null)
			{
				tuple1Start = FormatUtils.toAddress(match.getRide().getRoute().getStartLocation(), match.getRide().getRoute().getStartAddress());
				tuple1End = FormatUtils.toAddress(match.getRide().getRoute().getEndLocation(), match.getRide().getRoute().getEndAddress());
			}

			// The driver endpoints likewise come from the drive route when present.
			Address tuple2Start = pickupAddressView.getAddress(), tuple2End = dropAddressView.getAddress();
			
			if (match.getDrive() != null && match.getDrive().getRoute() != null)
			{
				tuple2Start = FormatUtils.toAddress(match.getDrive().getRoute().getStartLocation(), match.getDrive().getRoute().getStartAddress());
				tuple2End = FormatUtils.toAddress(match.getDrive().getRoute().getEndLocation(), match.getDrive().getRoute().getEndAddress());
			}
			
			// Arguments arrive as [0] rider start, [1] rider end, [2] driver start, [3] driver
			// end, [4] pickup, [5] drop.
			new AsyncTask<Address, Void, Route[]>() 
			{
				private Exception exception;


				@Override
				protected Route[] doInBackground(Address... addresses) 
				{
					try 
					{
						// Any count other than six yields null, which onPostExecute reports as a
						// failure.
						if (addresses == null || addresses.length != 6)
							return null;

						// Coordinates are sent as "lat,lng" text, e.g. 48.1 and 11.5 become
						// "48.1,11.5"; the first route runs pickup to drop, and the second passes
						// driver start and end followed by pickup and drop.
						return new Route[] {
								routeClient.getRoute(
									addresses[4].getLatitude() + "," + addresses[4].getLongitude(), 
									addresses[5].getLatitude() + "," + addresses[5].getLongitude()
								),
								routeClient.getRoute(
									addresses[2].getLatitude() + "," + addresses[2].getLongitude(), 
									addresses[3].getLatitude() + "," + addresses[3].getLongitude()
									, addresses[4].getLatitude() + "," + addresses[4].getLongitude(), 
									addresses[5].getLatitude() + "," + addresses[5].getLongitude()
								)
							};
					} 
					catch (Exception e) 
					{
						// The error is kept so onPostExecute, on the UI thread, can log it and
						// show a toast.
						exception = e;
						return null;
					}
				}

				
				@Override
				protected void onPostExecute(Route[] routes) 
				{
					// The fragment may have left its activity while the request ran, so no view is
					// touched then.
					if (getActivity() == null || getActivity().isFinishing())
						return;
					
					final ProgressBar progressBar = (ProgressBar)getActivity().findViewById(R.id.routeProgress);
					// Hides the progress bar and re-enables submit, which loadRoute disabled so no
					// submit happens while the detours are being recomputed.
					progressBar.setVisibility(View.GONE);					
					((TextView)getActivity().findViewById(R.id.submit)).setEnabled(true);

					// Both a thrown error and a null result clear the detours and show the
					// no-connection message.
					if (exception != null || routes == null) 
					{
						Log.e(LOG_TAG, "Failed to download or parse route", exception);
						Toast.makeText(getActivity(), getString(R.string.noConnectionBetweenAddresses), Toast.LENGTH_LONG).show();
						setDetours(null, null);
					} 
					else 
						setDetours(routes[0], routes[1]);
				}
				

				@Override
				protected void onPreExecute() 
				{
					final ProgressBar progressBar = (ProgressBar)getActivity().findViewById(R.id.routeProgress);
					progressBar.setVisibility(View.VISIBLE);					
				}
				
			}.execute(tuple1Start, tuple1End, tuple2Start, tuple2End, pickupAddressView.getAddress(), dropAddressView.getAddress());

		}
    }

	
	/**
	 * Fetches the time zone of the pickup location only; the drop address plays no part.
	 */
	private void loadTimeZone()
	{
		if (pickupAddressView.getAddress() == null)
			return;
		
		new AsyncTask<Address, Void, String>() 
		{
			private Exception exception;


			@Override
			protected String doInBackground(Address... addresses) 
			{
				try 
				{
					return routeClient.getTimeZoneId(addresses[0].getLatitude(), addresses[0].getLongitude());
				} 
				catch (Exception e) 
				{
					exception = e;
					return null;
				}
			}

			
			@Override
			protected void onPostExecute(String newTimeZone) 
			{
				if (getActivity() == null || getActivity().isFinishing())
					return;
				
				if (exception != null) 
				{
					Log.e(LOG_TAG, "Failed to download or parse time zone", exception);
					Toast.makeText(getActivity(), getString(R.string.failedToFindStartAddressTimezone), Toast.LENGTH_LONG).show();
				} 
				else if (getPickupTime() != null)
				{
					// Example: old zone offset +1 h and new zone +2 h at that instant give diff =
					// (3600000 - 7200000) / 1000 = -3600 seconds.
					final long time = getPickupTime() * 1000L;
					final int diff = (TimeZone.getTimeZone(timeZone).getOffset(time) - TimeZone.getTimeZone(newTimeZone).getOffset(time)) / 1000;
					// The new zone is set before the times are redrawn so they format in it; when
					// no pickup time exists the zone is not updated at all.
					setTimeZone(newTimeZone);
					if (diff != 0)
					{
						Toast.makeText(getActivity(), getString(R.string.pickupAddressTimeZoneHasChanged), Toast.LENGTH_SHORT).show();
						// Shifting a user time by diff keeps its wall-clock reading: new local =
						// (t + diff) + newOffset = t + oldOffset.
						if (isPickupTimeChanged())
							setPickupTime(getPickupTime() + diff);
						// The default is not shifted, only re-set so its hint is formatted in the
						// new zone.
						setPickupTimeDefault(getPickupTimeDefault());
					}
				}
			}
			
		}.execute(pickupAddressView.getAddress());		
	}
	
	
	/**
	 * Re-enables submit each time this page becomes visible, if the button exists.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser && getActivity() != null)
		{
			TextView tv = (TextView)getActivity().findViewById(R.id.submit);
			if (tv != null)
				tv.setEnabled(true);
		}		
	}
    

	@Override
	public void onSaveInstanceState(Bundle out) 
	{
		if (pickupAddressView.getAddressDefault() != null)
			out.putParcelable("pickupAddressDefault", pickupAddressView.getAddressDefault());
		
		// An address is saved only when it differs from its default, so on restore the containsKey
		// check leaves it at the default.
		if (pickupAddressView.getAddress() != null && !pickupAddressView.getAddress().equals(pickupAddressView.getAddressDefault()))
			out.putParcelable("pickupAddress", pickupAddressView.getAddress());

		if (dropAddressView.getAddressDefault() != null)
			out.putParcelable("dropAddressDefault", dropAddressView.getAddressDefault());
		
		if (dropAddressView.getAddress() != null && !dropAddressView.getAddress().equals(dropAddressView.getAddressDefault()))
			out.putParcelable("dropAddress", dropAddressView.getAddress());

		if (timeZone != null)
			out.putString("timeZone", timeZone);
		
		if (pickupTimeDefault != null)
			out.putInt("pickupTimeDefault", pickupTimeDefault);
		
		if (pickupTime != null)
			out.putInt("pickupTime", pickupTime);
		
		if (currency != null)
			out.putString("currency", getCurrency());

		if (getPriceDefault() != null)
			out.putDouble("priceDefault", getPriceDefault());

		// The price comes from the parsed field, so an empty or invalid field is not saved.
		if (getPrice() != null)
			out.putDouble("price", getPrice());
		
		if (passengers != null)
			out.putInt("passengers", getPassengers());
		
		out.putString("submitButtonOrigLabel", submitButtonOrigLabel);

		// Routes and lists go in as JSON strings; a serialize failure skips whatever follows it in
		// this block.
		try
		{
			if (riderDetour != null)
				out.putString("riderDetour", jsonMapper.serialize(riderDetour));
			if (driverDetour != null)
				out.putString("driverDetour", jsonMapper.serialize(driverDetour));
			if (currencyValues != null)
				out.putString("currencyValues", jsonMapper.serialize(currencyValues));
			if (passengersEntries != null)
				out.putString("passengersEntries", jsonMapper.serialize(passengersEntries));
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Failed to serialize", e);
		}
		
		super.onSaveInstanceState(out);
	}

	
	@Override
	public void onResume() 
	{
		// Asks for location permission on every resume.
		super.onResume();
		((BaseSignInActivity)getActivity()).requestLocationPermission();
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Disconnects the host's location client when one was created.
		if (((BaseSignInActivity)getActivity()).locationClient != null)
			((BaseSignInActivity)getActivity()).locationClient.disconnect();
	}


	public String getCurrency() 
	{
		return currency;
	}


	/**
	 * Opens the pickup time dialog unless the activity is finishing.
	 */
	public void clickedPickupTime(View v)
	{
		if (getActivity().isFinishing())
			return;
		
    	final TimeZoneDialogFragment dialog = new TimeZoneDialogFragment();
        dialog.show(getActivity().getSupportFragmentManager(), null);
	}
	
	
	public Route getDriverDetour() 
	{
		return driverDetour;
	}


	public Integer getPassengers() 
	{
		return passengers;
	}
	
	
	/**
	 * Returns the user time if set, else the default; both may be null before any route is loaded.
	 */
	public Integer getPickupTime() 
	{
		return pickupTime != null ? pickupTime : pickupTimeDefault;
	}


	public Integer getPickupTimeDefault() 
	{
		return pickupTimeDefault;
	}


	/**
	 * A typed price wins over the default; the field is parsed again on each call.
	 */
	public Double getEffectivePrice() 
	{
		return getPrice() != null ? getPrice() : getPriceDefault();
	}


	public Route getRiderDetour() 
	{
		return riderDetour;
	}


	public String getTimeZone() 
	{
		return timeZone;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The clients and view references must be set here before any listener or restoreState can
		// use them.
		routeClient = DirectionsClient.getInstance();
        jsonMapper = new DrideSerializer();
		pickupAddressView = (AddressTextView)getActivity().findViewById(R.id.pickupAddress);
		pickupTimeView = (TextView)getActivity().findViewById(R.id.pickupTime);
		dropAddressView = (AddressTextView)getActivity().findViewById(R.id.dropAddress);

		timeZone = TimeZone.getDefault().getID();
    	
    	// Imported matches get no address listeners, so address edits then trigger no route or
    	// time zone reload.
    	if (!((DetailActivity)getActivity()).isJustImported())
    	{
			pickupAddressView.setEnableDetermination(true);
	    	pickupAddressView.setOnAddressChangedListener(new AddressTextView.OnAddressChangedListener() 
	    	{
				public void onAddressChanged(Address previousAddress, final boolean determinedFromLocation)
				{
					// Listener calls may arrive after the fragment is detached; they are ignored
					// then.
					if (!isAdded())
						return;
					
					((DetailActivity)getActivity()).getMapFragment().setPickupAddress(pickupAddressView.getAddress());
					
					// A pickup change refreshes the label, both routes and the time zone.
					updateSubmitButton();
					loadRoute();
					loadTimeZone();
				}   		
			});
	    	
			dropAddressView.setOnAddressChangedListener(new AddressTextView.OnAddressChangedListener() 
	    	{
				public void onAddressChanged(Address previousAddress, boolean determinedFromLocation)
				{
					if (!isAdded())
						return;
					
					((DetailActivity)getActivity()).getMapFragment().setDropoffAddress(dropAddressView.getAddress());
					
					// A drop change reloads routes but not the time zone, which follows the pickup
					// only.
					updateSubmitButton();
					loadRoute();
				}   		
			});
    	}
    	
        final Spinner currencySpinner = (Spinner)getActivity().findViewById(R.id.currency);
        final List<String> list = new ArrayList<String>();
        currencyValues = new ArrayList<String>();
        FormatUtils.addCurrencies(list, currencyValues);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item)
        {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				TextView v = (TextView)super.getView(position, convertView, parent);
				// The closed spinner shows only the first three characters of the selected label,
				// so every label needs at least three characters.
				v.setText(((Spinner)parent).getSelectedItem().toString().substring(0, 3));
				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.addAll(list);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// The code is read from the parallel list at the same index as the chosen
					// label.
					currency = currencyValues.get(position);

					pickupAddressView.validate();
					dropAddressView.validate();
				}
	
				public void onNothingSelected(AdapterView<?> parent) 
				{ 
					// no action
				}
			}
		);
		
		((EditText)getActivity().findViewById(R.id.price)).addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) 
			{
				updateSubmitButton();
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				// nothing to do
			}
			
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// nothing to do
			}
		});
        
        final Spinner passengersSpinner = (Spinner)getActivity().findViewById(R.id.passengersSpinner);

        final ArrayAdapter<String> passengersAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item)
        {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				TextView v = (TextView)super.getView(position, convertView, parent);
				v.setText(((Spinner)parent).getSelectedItem().toString());
				return v;
			}
		};
		passengersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		passengersSpinner.setAdapter(passengersAdapter);
		passengersSpinner.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// Position 0 means one passenger.
					passengers = position + 1;

					pickupAddressView.validate();
					dropAddressView.validate();
				}
	
				public void onNothingSelected(AdapterView<?> parent) 
				{
					// no action
				}
			}
		);

		// The passenger adapter starts empty and is filled only by setPassengersEntries.
		passengersEntries = new ArrayList<String>();
		
		((Button)getActivity().findViewById(R.id.submit2)).setVisibility(View.GONE);

		// Sets up the location client at once when location use is enabled in the session.
		if (AppSession.getInstance().isLocationEnabled())
			promptLogin();

		// Runs last because restoring writes into the views, adapters and lists set up above.
		restoreState(savedInstanceState);
		((DetailActivity)getActivity()).updateAddressViews();
	}
	
	
	public void promptLogin()
	{
		((BaseSignInActivity)getActivity()).ensureLocationClient();
	}
	
	
	public void setCurrency(final String currency)
	{
		// A code not in the list falls back to position 0, e.g. an unknown code selects the first
		// entry; the list must not be empty.
		final int currencyPos = currencyValues.contains(currency) ? currencyValues.indexOf(currency) : 0;
		this.currency = currencyValues.get(currencyPos);

        final Spinner currencySpinner = (Spinner)getActivity().findViewById(R.id.currency);
		currencySpinner.setSelection(currencyPos);
	}


	/**
	 * Stores the routes, then redraws text, default price, default time and map; a null rider
	 * route or missing match returns after storing, leaving the earlier text and map in place.
	 */
	public void setDetours(final Route riderDetour, final Route driverDetour) 
	{
		this.riderDetour = riderDetour;
		this.driverDetour = driverDetour;
		
		final TextView toursView = (TextView)getActivity().findViewById(R.id.durationDistance);
		final EditText priceView = (EditText)getActivity().findViewById(R.id.price);
		final Match match = ((DetailActivity) getActivity()).getMatch();
		if (match == null || riderDetour == null || toursView == null || priceView == null)
			return;
		
		final String durationStatus, distanceStatus;
		
		final Drive driverDrive = match.getDrive();
		
		// The driver's extra time and distance are shown only when the drive has a route and a
		// driver detour exists.
		if (driverDrive == null || driverDrive.getRoute() == null || driverDetour == null)
		{
			durationStatus = "";
			distanceStatus = "";
		}
		else
		{
			// HTML font colour as #RRGGBB, alpha dropped
			final String colorTag = "<font color=\"" + String.format("#%06x", ContextCompat.getColor(getActivity(), R.color.driver_color) & 0xffffff) + "\">";
			// The detour minus the original route gives the driver's extra duration, formatted
			// with the sign flag set.
			final String driverDuration = FormatUtils.formatDuration(driverDetour.getDuration() - match.getDrive().getRoute().getDuration(), true);
			durationStatus = !driverDuration.isEmpty() ? String.format(" %s(%s)%s", colorTag, driverDuration, "</font>") : "";
			final String driverDistance = FormatUtils.formatDistance(driverDetour.getDistance() - match.getDrive().getRoute().getDistance(), true, getActivity());
			distanceStatus = !driverDistance.isEmpty() ? String.format(" %s(%s)%s", colorTag, driverDistance, "</font>") : "";
		}
		
		toursView.setText(Html.fromHtml(FormatUtils.formatDuration(riderDetour.getDuration(), false) + durationStatus +
				" / " + FormatUtils.formatDistance(riderDetour.getDistance(), false, getActivity()) + distanceStatus));
		
		// Example: a pricePer100Km of 8 and a distance of 150000 give 8 / 100 * 150000 / 1000 =
		// 12, which setPriceDefault then rounds.
		if (match.getPricePer100Km() != null)
			setPriceDefault(((double)match.getPricePer100Km() / 100) * riderDetour.getDistance() / 1000);
		
		// A default time is estimated only while no pickup time exists, so a later route change
		// does not replace it.
		if (getPickupTime() == null)
			setPickupTimeDefault(((DetailActivity)getActivity()).estimatePickupTime());		

		final RideMapFragment mapFragment = ((DetailActivity)getActivity()).getMapFragment();
		mapFragment.setStartAddress(pickupAddressView.getAddress(), BaseSignInActivity.isDonationEnabled());
		mapFragment.setEndAddress(dropAddressView.getAddress(), BaseSignInActivity.isDonationEnabled());
		mapFragment.setPickupAddress(pickupAddressView.getAddress());
		mapFragment.setDropoffAddress(dropAddressView.getAddress());
		mapFragment.showTrips(match.getDrive() != null ? match.getDrive().getRoute() : null, driverDetour, false);
		mapFragment.showTrips(match.getRide() != null ? match.getRide().getRoute() : null, riderDetour, true);
	}
	
	
	/**
	 * Selects spinner position passengers - 1; the value must be non-null, at least 1 and within
	 * the entry count.
	 */
	public void setPassengers(final Integer passengers) 
	{
		this.passengers = passengers;
		
        final Spinner passengersSpinner = (Spinner)getActivity().findViewById(R.id.passengersSpinner);
		passengersSpinner.setSelection(passengers - 1);
	}


	/**
	 * Entries are appended to the adapter without clearing, so a second call adds them again.
	 */
	public void setPassengersEntries(final List<String> passengersEntries) 
	{
		this.passengersEntries = passengersEntries;
		
        final Spinner passengersSpinner = (Spinner)getActivity().findViewById(R.id.passengersSpinner);
        final ArrayAdapter adapter = (ArrayAdapter)passengersSpinner.getAdapter();
        adapter.addAll(passengersEntries);
	}


	/**
	 * A value equal to the default clears the text and stores null, so the hint showing the
	 * default is seen; times are seconds, scaled by 1000 for formatting.
	 */
	public void setPickupTime(final Integer newPickupTime) 
	{
		if (newPickupTime.equals(pickupTimeDefault))
		{
			pickupTimeView.setText(null);
			this.pickupTime = null;
		}
		else
		{
			pickupTimeView.setText(" " + FormatUtils.formatDateTime(newPickupTime * 1000l, timeZone, getActivity()));
			this.pickupTime = newPickupTime;
		}
	}
	
	
	/**
	 * Only the hint changes; the value must be non-null because it is unboxed for formatting.
	 */
	public void setPickupTimeDefault(final Integer newPickupTime) 
	{
		this.pickupTimeDefault = newPickupTime;
		
		pickupTimeView.setHint(" " + FormatUtils.formatDateTime(newPickupTime * 1000l, timeZone, getActivity()));
	}
	
	
	public void setPrice(final Double value)
	{
		((TextView)getActivity().findViewById(R.id.price)).setText(FormatUtils.roundToString(value));
	}
	
	
	/**
	 * Rounds to a whole number and shows it as the field's hint, e.g. 12.4 gives 12 and 12.5 gives
	 * 13; null gives 0.
	 */
	public void setPriceDefault(Double value)
	{
		priceDefault = value != null ? Double.valueOf((double)Math.round(value)) : 0;
		((TextView)getActivity().findViewById(R.id.price)).setHint(FormatUtils.roundToString(priceDefault));
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_detail_lift, container, false);
	}


	/**
	 * Shown times are not reformatted here; callers set the times again afterwards.
	 */
	public void setTimeZone(final String newTimeZone) 
	{
		timeZone = newTimeZone;
	}
	
	
	/**
	 * Edits the pickup time of the activity's ride fragment in that fragment's time zone, reading
	 * its fields directly.
	 */
	public static class TimeZoneDialogFragment extends DialogFragment 
	{
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			super.onCreateDialog(savedInstanceState);
						
			final RideDetailFragment fragment = ((DetailActivity)getActivity()).getRideFragment();
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final DayTimePicker dayTimePicker = new DayTimePicker(fragment.timeZone, getActivity());
			dayTimePicker.setTime(fragment.getPickupTime(), fragment.timeZone);
			builder.setTitle(getString(R.string.timezone) + " " + fragment.timeZone);
			builder.setView(dayTimePicker);
	        
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					if (getActivity() == null || getActivity().isFinishing() || 
						((DetailActivity)getActivity()).getMatch() == null)
						return;
					
					// OK applies the picked time; the other button passes the default, which
					// setPickupTime turns back into no user time.
					fragment.setPickupTime(which == DialogInterface.BUTTON_POSITIVE ? dayTimePicker.getSelectedTime(fragment.timeZone) : fragment.pickupTimeDefault);
					// After the time is set, the label, the activity's pickup check and both
					// address validations are refreshed.
					fragment.updateSubmitButton();
					((DetailActivity)getActivity()).checkPickupTime(fragment.getPickupTime());
					
					((AddressTextView)getActivity().findViewById(R.id.pickupAddress)).validate();
					((AddressTextView)getActivity().findViewById(R.id.dropAddress)).validate();
				}
			};			
			
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(R.string.defaultButton, listener);

	        return builder.create();
	    }
	}
}
