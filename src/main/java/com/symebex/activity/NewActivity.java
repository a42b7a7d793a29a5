/*
 * Screen for creating a ride request or drive offer, or for editing or removing one identified by
 * the "com.symebex.drideId" intent extra. onCreate creates the serializer, restores any saved item
 * and sets up the toolbar and a two-tab ViewPager (details fragment at index 0, map fragment at
 * index 1). It then calls onFirstStart, which either loads the existing item in the background and
 * fills the form or starts from an empty Ride or Drive. save checks the form, copies its values
 * into the shared `current` wrapper and inserts or updates it in an AsyncTask, and removeDride
 * deletes it the same way. On success both return the serialized item and an operation name
 * ("create", "update" or "remove") to the caller through setResult.
 */
package com.symebex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.DriveFilter;
import com.symebex.model.trip.ride.MatchCounters;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.RideFilter;
import com.symebex.widget.AddressTextView;

import java.io.IOException;

public class NewActivity extends BaseSignInActivity {
    private static final String TAG = NewActivity.class.getName();

    /**
     * Item being created or edited, shared by fillForm, save, onSaveInstanceState and the
     * background tasks. After an insert it is replaced by the copy the server returns. It is null
     * when restoring or loading failed.
     */
    private TripWrapper current;
    private DrideSerializer mapper;
    /**
     * Set while a removal task runs so that repeated confirmations do not start a second request.
     * It is saved and restored with the instance state.
     */
    private boolean removing = false;

    /**
     * Rebuilds `current` from the JSON and type label written by onSaveInstanceState. A parse
     * failure is only logged and leaves `current` null, so onFirstStart reloads the item from the
     * server when editing.
     */
    private void restoreErrorState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString("dride");
            String drideType = savedInstanceState.getString("drideType");
            removing = savedInstanceState.getBoolean("removing");
            if (json != null && !json.isEmpty()) {
                try {
                    // Only a type label equal to the drive-offer string restores a Drive. Any
                    // other value, including null from a bundle that held no type, restores a
                    // Ride.
                    if (getString(R.string.driveOffer).equals(drideType))
                        current = TripWrapper.fromTrip(mapper.deserialize(json, Drive.class));
                    else
                        current = TripWrapper.fromRequest(mapper.deserialize(json, Ride.class));
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Failed to restore instance", e);
                }
            }
        }
    }

    /**
     * Copies a loaded item into the address fields and the details fragment. It does nothing when
     * the address views are not in the layout.
     */
    private void fillForm(TripWrapper dride) {
        AddressTextView startAddress = (AddressTextView) findViewById(R.id.startAddress);
        AddressTextView endAddress = (AddressTextView) findViewById(R.id.endAddress);
        if (startAddress == null || endAddress == null) {
            return;
        }
        final Address startAddrTxt = FormatUtils.toAddress(dride.getRoute()
                .getStartLocation(), dride.getRoute().getStartAddress());
        final Address endAddrTxt = FormatUtils.toAddress(dride.getRoute().getEndLocation(),
                dride.getRoute().getEndAddress());
        startAddress.setAddress(startAddrTxt);
        endAddress.setAddress(endAddrTxt);
        getDetailsFragment().displayRoute(dride.getRoute(), false);
        getDetailsFragment().setTimeZone(dride.getRoute().getStartLocationTimeZone());
        getDetailsFragment().setStartTime(dride.getStartTimeMin());
        // Selects the tolerance option equal to the stored window length. For example, min 1000
        // and max 1900 give 900, so the spinner moves to the index whose option is 900. If no
        // option matches, the spinner keeps its current selection.
        for (int i = 0; i < NewDrideFragment.TOLERANCE_OPTIONS.length; i++) {
            if (NewDrideFragment.TOLERANCE_OPTIONS[i] == (dride.getStartTimeMax() - dride.getStartTimeMin())) {
                Spinner startTimeTolerance = (Spinner) findViewById(R.id.startTimeTolerance);
                startTimeTolerance.setSelection(i);
                break;
            }
        }
        getDetailsFragment().setRepeatDayScheme(dride.getRepeatDayScheme());
        getDetailsFragment().showRepeatUntilTime(dride.getRepeatUntilTime());
        getDetailsFragment().setCurrency(dride.getCurrency());
        getDetailsFragment().setPrice(dride.getPrice());
        getDetailsFragment().setPassengers(dride.getPassengers());
        getDetailsFragment().setComment(dride.getComment());
        getDetailsFragment().setShared(dride.getShared());
    }

    /**
     * Shows the loading dialog and fetches a ride (request true) or a drive by id off the main
     * thread. The result is shown by fillForm in onPostExecute.
     */
    private void loadDride(final Long drideId, final boolean request) {
        showLoadingDialog();

        final class DriveTask extends AsyncTask<Object, Void, TripWrapper> {
            private Long drideId;
            private boolean request;

            @Override
            protected TripWrapper doInBackground(Object... params) {
                // Parameter order must match the execute(drideId, request) call below: index 0 is
                // the id and index 1 is the request flag.
                drideId = (Long) params[0];
                request = (Boolean) params[1];
                try {
                    if (request)
                        return TripWrapper.fromRequest(driveApi.getRide(drideId).execute());
                    else
                        return TripWrapper.fromTrip(driveApi.getDrive(drideId).execute());
                } catch (IOException e) {
                    Log.e(TAG, "Failed to get " + ((request) ? "ride" : "drive") + " id=" + drideId, e);
                    // Null tells onPostExecute that the fetch failed.
                    return null;
                }
            }


            @Override
            protected void onPostExecute(TripWrapper drive) {
                // The result is dropped when the activity is finishing or the user has signed out.
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                // `current` is assigned even when the fetch failed. A null `current` makes save
                // send the user to sign-in instead of submitting.
                current = drive;
                if (drive != null) {
                    fillForm(current);
                } else {
                    String profile = AppSession.getInstance().getDrideTypeLabel();
                    Toast.makeText(NewActivity.this, getString(R.string.errorRetrievingDride, profile), Toast.LENGTH_LONG).show();
                }
                dismissProgressDialog();
            }
        }

        new DriveTask().execute(drideId, request);
    }

    /**
     * Asks the server to delete `current` as a ride or a drive. The returned match counters decide
     * whether the deletion happened.
     */
    private void removeDride() {
        if (removing) {
            return;
        }
        removing = true;

        final class RemovalTask extends AsyncTask<TripWrapper, Void, MatchCounters> {
        	
            @Override
            protected MatchCounters doInBackground(final TripWrapper... params) {
                // Counters stay null when there is no item, when the item is neither a request nor
                // a trip, or when the call throws. onPostExecute treats null as a generic error.
                MatchCounters counters = null;
                TripWrapper modified = params[0];
                try {
                    if (modified != null) {
                        if (modified.isRequest()) {
                            counters = driveApi.removeRide(modified.getId()).execute();
                        } else if (modified.hasTrip()) {
                            counters = driveApi.removeDrive(modified.getId()).execute();
                        }
                    }
                } catch (IOException e) {
                    Log.e(
                            TAG,
                            "Failed to remove " + (modified.isRequest() ? "ride" : "drive")
                                    + " id=" + modified.getId(), e);
                }
                return counters;
            }

            @Override
            protected void onPostExecute(final MatchCounters counters) {
                // The guard is cleared before the finishing and sign-in check, so a later removal
                // attempt is never blocked by a finished task.
                removing = false;
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }

                String type = AppSession.getInstance().getDrideType();
                String capitalizedType = FormatUtils.capitalize(type);
                // Outcomes are checked in order: accepted matches block the removal, then rated
                // matches block it, then non-null counters mean success, and null means an error.
                // For example, 2 accepted matches show the plural message with the count 2, and
                // exactly 1 shows the singular message.
                if (counters != null && counters.getAcceptedMatchesCntr() != null && counters.getAcceptedMatchesCntr() != 0) {
                    Log.d(TAG, capitalizedType + " id=" + current.getId()
                            + " cannot be removed due to "
                            + counters.getAcceptedMatchesCntr() + " accepted lifts");

                    if (counters.getAcceptedMatchesCntr() == 1) {
                        Toast.makeText(NewActivity.this, getString(R.string.errorDeletingDrideAccepted1, type), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NewActivity.this, getString(R.string.errorDeletingDrideAccepted, type, counters.getAcceptedMatchesCntr()), Toast.LENGTH_LONG).show();
                    }
                } else if (counters != null && counters.getRatedMatchesCntr() != null && counters.getRatedMatchesCntr() != 0) {
                    Log.d(TAG, capitalizedType + " id=" + current.getId()
                            + " is already rated and thus cannot be removed");
                    Toast.makeText(NewActivity.this, getString(R.string.errorDeletingDrideRated, type), Toast.LENGTH_LONG).show();
                } else if (counters != null) {
                    Log.d(TAG, capitalizedType + " id=" + current.getId()
                            + " has been removed");
                    Toast.makeText(NewActivity.this, getString(R.string.drideDeleted, capitalizedType), Toast.LENGTH_SHORT).show();
                    // The launching intent carries the result back. If serialization fails, the
                    // item extra is left out but the "remove" operation is still reported.
                    Intent intent = getIntent();
                    try {
                        intent.putExtra("com.symebex.dride", mapper.serialize(current));
                    } catch (IOException ignored) {
                    }
                    intent.putExtra("com.symebex.operation", "remove");
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    Toast.makeText(NewActivity.this, getString(R.string.errorDeletingDride, type), Toast.LENGTH_LONG).show();
                }
            }
        }

        new RemovalTask().execute(current);
    }

    /**
     * Sets the title and prepares `current`. It returns early when the activity is finishing or
     * the user is not signed in.
     */
    @Override
    protected void onFirstStart(Bundle savedInstanceState) {
        if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
            return;
        }
        if (isEditing()) {
            // When isDonationEnabled is true, the item is treated as a ride request in the title,
            // the load and the new-item choice below. Otherwise it is treated as a drive.
            getSupportActionBar().setTitle((isDonationEnabled()) ? R.string.title_ride_detail : R.string.title_drive_detail);

            // The server fetch is skipped only when a saved state exists and restored an item,
            // which avoids refetching after recreation.
            if (savedInstanceState == null || current == null) {
                Intent prevIntent = getIntent();
                Long drideId = prevIntent.getExtras().getLong("com.symebex.drideId");
                loadDride(drideId, isDonationEnabled());
            }
        } else {
            getSupportActionBar().setTitle(isDonationEnabled() ?
                    R.string.title_new_ride : R.string.title_new_drive);
            // A new item starts as an empty Ride or Drive, which save fills from the form.
            current = (isDonationEnabled()) ?
                    TripWrapper.fromRequest(new Ride()) : TripWrapper.fromTrip(new Drive());
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void clickedLocalize(View view) {
        AddressTextView startAddress = (AddressTextView) findViewById(R.id.startAddress);
        // The location-provider message is shown only when useCurrentLocation returns true.
        if (startAddress.useCurrentLocation(view, true)) {
            Toast.makeText(this, this.getString(R.string.turnOnLocationProvider), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void clickedRepeatUntilTime(View view) {
        getDetailsFragment().clickedRepeatUntilTime(view);
    }

    public void clickedStartTime(View view) {
        getDetailsFragment().clickedStartTime(view);
    }

    /**
     * Looks the fragment up through the pager adapter on every call, so it depends on the adapter
     * that onCreate installs. Index 0 is the details tab and index 1 is the map tab.
     */
    public NewDrideFragment getDetailsFragment() {
        ViewPager pager = (ViewPager) findViewById(R.id.newPager);
        TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
        return (NewDrideFragment) adapter.getFragmentAt(0);
    }

    public RideMapFragment getRouteFragment() {
        ViewPager pager = (ViewPager) findViewById(R.id.newPager);
        TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
        return (RideMapFragment) adapter.getFragmentAt(1);
    }

    /**
     * True only when the launching intent has extras containing the drideId key. This one check
     * chooses the title, the delete menu, loading and update versus insert.
     */
    public boolean isEditing() {
        Intent editIntent = getIntent();
        return !(editIntent == null || editIntent.getExtras() == null) && editIntent.getExtras().containsKey("com.symebex.drideId");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Order matters here: the mapper must exist before restoreErrorState deserializes, and the
     * pager adapter must be set before onFirstStart or any fragment lookup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);

        mapper = new DrideSerializer();
        restoreErrorState(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        ViewPager pager = (ViewPager) findViewById(R.id.newPager);
        PagerAdapter adapter = pager.getAdapter();
        // An adapter is created only when the pager does not already have one.
        if (adapter == null) {
            pager.setAdapter(new TabPagerAdapter(pager, getSupportFragmentManager()));
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);

        // onFirstStart is skipped here when isLoginNeeded reports true.
        if (!isLoginNeeded())
            onFirstStart(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu is inflated only when editing an existing item.
        if (isEditing())
            getMenuInflater().inflate(R.menu.menu_new, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Turns off validation on both address fields and on the repeat-until field before the views
     * are destroyed. The address views are null-checked, but the fragment lookup assumes the pager
     * adapter exists.
     */
    @Override
    protected void onDestroy() {
        AddressTextView startAddress = (AddressTextView) findViewById(R.id.startAddress);
        if (startAddress != null)
            startAddress.setEnableValidation(false);
        AddressTextView endAddress = (AddressTextView) findViewById(R.id.endAddress);
        if (endAddress != null)
            endAddress.setEnableValidation(false);
        getDetailsFragment().setValidateRepeatUntil(false);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Deletion asks for confirmation first. Only the OK button calls removeDride; Cancel
            // just closes the dialog.
            case R.id.action_cancel:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirmation);
                builder.setMessage(getString(R.string.doYouWantToDeleteYouDride, AppSession.getInstance().getDrideType(),
                        AppSession.getInstance().getDrideTypeDescription()));
                builder.setCancelable(true);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDride();
                            }
                        });
                builder.create().show();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the removal flag, the serialized item and the current type label for
     * restoreErrorState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("removing", removing);
        try {
            outState.putString("dride", mapper.serialize(current));
            // When signed out, the whole bundle is cleared, so nothing is restored on recreation.
            // A serialization error keeps the flag but leaves out the item.
            if (AppSession.getInstance().isSignedIn()) {
                outState.putString("drideType", AppSession.getInstance().getDrideType());
            } else {
                Log.e(TAG, "Failed to save instance");
                outState.clear();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save instance", e);
        }
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("UnusedParameters")
    public void save(View saveButton) {
        // A missing session, user or item sends the user to sign-in instead of saving.
        if (isFinishing() || !AppSession.getInstance().isSignedIn() || currentUser == null || current == null) {
            startSignIn();
            return;
        }

        final AddressTextView startAddress = (AddressTextView) findViewById(R.id.startAddress);
        final AddressTextView endAddress = (AddressTextView) findViewById(R.id.endAddress);
        final NewDrideFragment details = getDetailsFragment();

        // the warning is only shown when validation is not the reason for stopping
        boolean startValidating = startAddress.validate();
        // Besides a resolved address, the start also needs a time zone from the details fragment.
        if (startValidating || (startAddress.getAddress() == null) || details.getTimeZone() == null) {
            if (!startValidating) {
                Toast.makeText(this, this.getString(R.string.invalidStartAddresses), Toast.LENGTH_LONG).show();
            }
            return;
        }
        boolean endValidating = endAddress.validate();
        if (endValidating || (endAddress.getAddress() == null)) {
            if (!endValidating) {
                Toast.makeText(this, this.getString(R.string.invalidEndAddresses), Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Rejects a missing route and a route whose start and end coordinates are identical.
        if (details.getRoute() == null || (details.getRoute().getStartLocation().getLat().equals(details.getRoute().getEndLocation().getLat()) &&
                details.getRoute().getStartLocation().getLon().equals(details.getRoute().getEndLocation().getLon()))) {
            Toast.makeText(this, this.getString(R.string.noConnectionBetweenAddresses), Toast.LENGTH_LONG).show();
            return;
        }
        // Times are compared in epoch seconds. A start time of 0 means no time was chosen, which
        // is accepted here and replaced by now further down.
        Integer now = (int) (System.currentTimeMillis() / 1000L);
        if (details.getStartTime() != 0 && details.getStartTime() < now) {
            Toast.makeText(this, this.getString(R.string.startTimeHasPassed), Toast.LENGTH_LONG).show();
            return;
        }
        // With repeating turned on, an end time is required and must be after the start. For
        // example, start 1000 and until 1000 are rejected.
        if (details.isRepeatRideChecked()) {
            if (details.getRepeatUntilTime() == null) {
                Toast.makeText(this, this.getString(R.string.missingRepeatUntilTime), Toast.LENGTH_LONG).show();
                return;
            } else {
                if (details.getRepeatUntilTime() != null && details.getRepeatUntilTime()
                        <= details.getStartTime()) {
                    Toast.makeText(this, this.getString(R.string.invalidRepeatUntilTime), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        ((TextView) findViewById(R.id.save)).setEnabled(false);
        // Author, group and route values are written into `current` only after every check has
        // passed.
        current.setAuthorUserId(currentUser.getUserId());
        current.setAuthorAccountProvider(currentUser.getUserAccountProvider());
        current.setAuthorName(currentUser.getDisplayName());
        current.setAuthorAccountName(currentUser.getUserAccountName());
        current.setGroupId(AppSession.getInstance().getGroupId());
        current.setRoute(details.getRoute());
        // Filters are replaced by new empty ones on each save. A drive also takes its car model
        // and colour from preferences, which are null when those preferences are not set.
        if (current.isRequest())
            current.getRequest().setFilter(new RideFilter());
        else {
            current.getTrip().setFilter(new DriveFilter());
            current.getTrip().setCarModel(AppSession.getInstance().getPreferences().getString(
                    getString(R.string.prefKeyDriverCarModel), null));
            current.getTrip().setCarColor(AppSession.getInstance().getPreferences().getString(
                    getString(R.string.prefKeyDriverCarColor), null));
        }
        // Start and end coordinates and address strings are overwritten from the address fields,
        // not taken from the route returned by the details fragment.
        current.getRoute().setStartLocation(FormatUtils.addressToLatLng(startAddress.getAddress()));
        current.getRoute().setEndLocation(FormatUtils.addressToLatLng(endAddress.getAddress()));
        current.getRoute().setStartAddress(FormatUtils.formatAddress(startAddress.getAddress()));
        current.getRoute().setEndAddress(FormatUtils.formatAddress(endAddress.getAddress()));
        current.getRoute().setStartLocationTimeZone(details.getTimeZone());

        // The start window runs from the chosen time, or from now when none was chosen, plus the
        // tolerance. For example, a start of 0 with now at 5000 and a tolerance of 900 gives min
        // 5000 and max 5900.
        current.setStartTimeMin(details.getStartTime() != 0 ? details.getStartTime() : now);
        current.setStartTimeMax(current.getStartTimeMin() + details.getStartTolerance());

        // The repeat scheme is cleared when repeating is off. The repeat-until time is written
        // only when the details fragment has a scheme.
        current.setRepeatDayScheme(details.isRepeatRideChecked() ? details.getRepeatDayScheme() : null);
        if (details.getRepeatDayScheme() != null) {
            current.setRepeatUntilTime(details.isRepeatRideChecked()
                    ? details.getRepeatUntilTime() : null);
        }
        // The relative tolerance is always set to 4.
        current.setRelTolerance(4);
        current.setCurrency(details.getCurrency());
        current.setPrice(details.getPriceOrDefault());
        current.setPassengers(details.getPassengers());
        current.setComment(details.getComment());
        current.setCopyrights(details.getRoute().getCopyrights());

        current.setWarnings(details.getRoute().getWarnings());
        current.setShared(details.getShared());

        // Sends the insert or update. Exceptions are captured in `failure` rather than thrown, so
        // onPostExecute can report them.
        final class SaveTask extends AsyncTask<Void, Void, MatchCounters> {
            private Exception failure;

            @Override
            protected MatchCounters doInBackground(Void... params) {
                try {
                    // An update returns the server's match counters. An insert replaces `current`
                    // with the server's copy and returns null, so null counters with no failure
                    // means success.
                    if (isEditing()) {
                        if (current.isRequest())
                            return driveApi.updateRide(current.getRequest()).execute();
                        else if (current.hasTrip())
                            return driveApi.updateDrive(current.getTrip()).execute();
                    } else {
                        if (current.isRequest())
                            current = TripWrapper.fromRequest(driveApi.insertRide(current.getRequest()).execute());
                        else if (current.hasTrip())
                            current = TripWrapper.fromTrip(driveApi.insertDrive(current.getTrip()).execute());
                    }
                } catch (Exception e) {
                    failure = e;
                }
                // Reached after an insert, after an exception, or when the item is neither a
                // request nor a trip.
                return null;
            }

            @Override
            protected void onPostExecute(MatchCounters counters) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }

                String type = AppSession.getInstance().getDrideType();
                String capitalizedType = FormatUtils.capitalize(type);
                // Uses the same order as removal: accepted matches block the update (singular
                // message for exactly 1), then rated matches, then a captured failure, and
                // otherwise success.
                if (counters != null && counters.getAcceptedMatchesCntr() != null && counters.getAcceptedMatchesCntr() != 0) {
                    Log.d(TAG, capitalizedType + " id=" + current.getId()
                            + " cannot be updated due to "
                            + counters.getAcceptedMatchesCntr() + " accepted lifts");

                    if (counters.getAcceptedMatchesCntr() == 1) {
                        Toast.makeText(NewActivity.this, getString(R.string.errorUpdatingDrideAccepted1, type), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NewActivity.this, getString(R.string.errorUpdatingDrideAccepted, type, counters.getAcceptedMatchesCntr()), Toast.LENGTH_LONG).show();
                    }
                } else if (counters != null && counters.getRatedMatchesCntr() != null && counters.getRatedMatchesCntr() != 0) {
                    Log.d(TAG, capitalizedType + " id=" + current.getId()
                            + " is already rated and thus cannot be modified");
                    Toast.makeText(NewActivity.this, getString(R.string.errorUpdatingDrideRated, type), Toast.LENGTH_LONG).show();
                } else if (failure != null) {
                    String profile = AppSession.getInstance().getDrideTypeLabel();
                    if (isEditing()) {
                        Log.e(TAG, "Error updating " + type + " id=" + current.getId(), failure);
                        Toast.makeText(NewActivity.this, getString(R.string.errorUpdatingDride, profile), Toast.LENGTH_LONG).show();
                    } else {
                        Log.e(TAG, "Error creating new " + type, failure);
                        Toast.makeText(NewActivity.this, getString(R.string.errorSubmittingDride, profile), Toast.LENGTH_LONG).show();
                    }
                    ((TextView) findViewById(R.id.save)).setEnabled(true);
                } else {
                    if (isEditing()) {
                        Log.d(TAG, type + " id=" + current.getId() + " successfully updated");
                        Toast.makeText(NewActivity.this, getString(R.string.drideUpdated, type), Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(TAG, "New " + type + " id=" + current.getId() + " successfully created");
                        Toast.makeText(NewActivity.this, getString(R.string.drideSubmitted, type), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = getIntent();
                    // A new item is also passed to logInsertRide or logInsertDrive before the
                    // result is returned.
                    if (!isEditing()) {
                        intent.putExtra("com.symebex.operation", "create");
                        if (current.isRequest())
                            logInsertRide(current.getRequest(), false);
                        else if (current.hasTrip())
                            logInsertDrive(current.getTrip(), false);
                    } else {
                        intent.putExtra("com.symebex.operation", "update");
                    }
                    // If serialization fails, the item extra is left out but the operation is
                    // still reported.
                    try {
                        intent.putExtra("com.symebex.dride", mapper.serialize(current));
                    } catch (IOException ignored) {
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
        }

        new SaveTask().execute();
    }
}
