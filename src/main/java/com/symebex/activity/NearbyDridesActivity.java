/*
 * Shows either the other side's trips near the device or the one trip a link names. onCreate may
 * first switch the stored user mode from the link. Then, if no sign-in is needed, it calls
 * onFirstStart, which fetches the linked trip by id or, when the location client is connected and
 * nothing is loaded, searches around the last known location. Both loads run on an AsyncTask, keep
 * the result in trips and hand it to the map fragment on the main thread. The refreshList flag
 * goes back to the caller when the screen closes.
 */
package com.symebex.activity;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.symebex.AppSession;
import com.symebex.R;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.DriveListResponse;
import com.symebex.model.trip.ride.RideListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The trips of the other side around the device, on a map (NearbyDridesMapFragment). Opened with
 * the extras driderUserMode, drideGroupId and drideId (a deep link), it shows that one trip.
 */
public class NearbyDridesActivity extends BaseSignInActivity {
    private static final String TAG = NearbyDridesActivity.class.getName();
    /** Meters around the device that trips are looked for in, when no radius is asked for. */
    private static final int DEFAULT_RADIUS = 50000;
    /**
     * Stays null until a load succeeds, then holds the latest result, which the map fragment can
     * read through getTrips.
     */
    private List<TripWrapper> trips;
    /**
     * Becomes true once a screen started with request code 10002 returns RESULT_OK, and is
     * returned to the caller on Back.
     */
    private boolean refreshList = false;

    private NearbyDridesMapFragment getMapFragment() {
        return (NearbyDridesMapFragment) getSupportFragmentManager().findFragmentById(R.id.nearbyDridesMapFragment);
    }

    /** The trips loaded so far; null until they are. */
    public List<TripWrapper> getTrips() {
        return trips;
    }

    /** Only the device's location is shown while nobody is signed in. */
    public boolean isLocationOnlyMode() {
        return isLoginNeeded();
    }

    /** Loads the trips of the other side within radius meters (0: the default) of the device. */
    public void requestTrips(final int radius) {
        // With no client, or one that is not connected, the location is null and the call ends
        // with a toast instead of a request; nothing here retries.
        final Location location = locationClient == null || !locationClient.isConnected() ? null
                : LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if (location == null) {
            Toast.makeText(this, getString(R.string.turnOnLocationProvider), Toast.LENGTH_LONG).show();
            return;
        }
        // A group id from the intent takes precedence over the session's selected group, so a
        // linked search stays in the link's group.
        final String groupId = getIntent().getStringExtra("com.symebex.drideGroupId") != null
                ? getIntent().getStringExtra("com.symebex.drideGroupId") : AppSession.getInstance().getGroupId();
        new AsyncTask<Void, Void, List<TripWrapper>>() {
            @Override
            protected List<TripWrapper> doInBackground(Void... params) {
                // Any radius of 0 or less becomes DEFAULT_RADIUS; for example, requestTrips(0)
                // searches 50000 meters.
                int meters = radius > 0 ? radius : DEFAULT_RADIUS;
                try {
                    // In the mode where donations are enabled, the search is for drive offers;
                    // otherwise it is for ride requests. A null item list counts as empty, so an
                    // empty answer shows an empty map and not the error toast.
                    if (isDonationEnabled()) {
                        DriveListResponse response = driveApi.listNearbyDrives(location.getLatitude(), location.getLongitude(), meters)
                                .setGroupId(groupId).execute();
                        return TripWrapper.fromTrips(response.getItems() != null ? response.getItems() : Collections.emptyList());
                    }
                    RideListResponse response = driveApi.listNearbyRides(location.getLatitude(), location.getLongitude(), meters)
                            .setGroupId(groupId).execute();
                    return TripWrapper.fromRequests(response.getItems() != null ? response.getItems() : Collections.emptyList());
                } catch (Exception e) {
                    Log.e(TAG, "Error loading nearby trips", e);
                    // Null signals failure to onPostExecute, which keeps it apart from an empty
                    // list of results.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<TripWrapper> loaded) {
                // The task can finish after the user has left, so a finishing activity's views and
                // fragments are not touched.
                if (isFinishing()) {
                    return;
                }
                if (loaded == null) {
                    Toast.makeText(NearbyDridesActivity.this, getString(R.string.errorLoading, AppSession.getInstance().getOppositeRideOrDriveName()), Toast.LENGTH_LONG).show();
                    return;
                }
                trips = loaded;
                // The fragment gets the same list object that getTrips returns.
                getMapFragment().showDrides(trips);
            }
        }.execute();
    }

    /** Loads the one trip the deep link names, and highlights it. */
    private void loadTrip(final Long drideId) {
        new AsyncTask<Void, Void, TripWrapper>() {
            @Override
            protected TripWrapper doInBackground(Void... params) {
                try {
                    // The current mode picks the endpoint the id is looked up in, which is the
                    // mode onCreate may just have set from the link.
                    return isDonationEnabled() ? TripWrapper.fromTrip(driveApi.getDrive(drideId).execute())
                            : TripWrapper.fromRequest(driveApi.getRide(drideId).execute());
                } catch (Exception e) {
                    Log.e(TAG, "Error loading trip id=" + drideId, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final TripWrapper trip) {
                if (isFinishing()) {
                    return;
                }
                if (trip == null) {
                    Toast.makeText(NearbyDridesActivity.this, getString(R.string.errorRetrievingDride, AppSession.getInstance().getOppositeRideOrDriveGenitive()), Toast.LENGTH_LONG).show();
                    return;
                }
                // A mutable one-element list, so the map and getTrips see the linked trip as the
                // only trip.
                trips = new ArrayList<>(Collections.singletonList(trip));
                // the highlight needs the map's projection: wait for the map
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer))
                        .getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                // Shows the one-trip list, then highlights that trip and moves the
                                // camera, looking up the fragment again for each call.
                                getMapFragment().showDrides(trips);
                                getMapFragment().highlightDride(trip);
                                getMapFragment().fitCameraToRoute(false);
                            }
                        });
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link names the role of the trip's author: the user looks at it in the other one.
        String userMode = getIntent().getStringExtra("com.symebex.driderUserMode");
        if (userMode != null) {
            String[] userModes = getResources().getStringArray(R.array.userModeValues);
            // If the link's value matches the first userModeValues entry, ignoring case, the
            // second entry is stored, and otherwise the first. For example, a link naming the
            // rider value stores driver. This runs before the title below, which reads the mode.
            AppSession.getInstance().setUserMode(userModes[userModes[0].equalsIgnoreCase(userMode) ? 1 : 0]);
        }
        setContentView(R.layout.activity_nearby_drides);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isDonationEnabled() ? R.string.title_nearby_drives : R.string.title_nearby_rides);
        // If a sign-in is still needed, onFirstStart is not called from here, so nothing loads at
        // this point.
        if (!isLoginNeeded()) {
            onFirstStart(savedInstanceState);
        }
    }

    @Override
    protected void onFirstStart(Bundle savedInstanceState) {
        String drideId = getIntent().getStringExtra("com.symebex.drideId");
        if (drideId != null) {
            // The id comes as a string extra and is parsed to a Long; a linked trip replaces the
            // nearby search.
            loadTrip(Long.valueOf(drideId));
        } else if (trips == null && locationClient != null && locationClient.isConnected()) {
            requestTrips(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            refreshList = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always receives RESULT_OK, with refreshList telling it whether a screen
        // opened from here reported RESULT_OK for request 10002.
        setResult(RESULT_OK, new Intent().putExtra("com.symebex.refreshList", refreshList));
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like Back, so it also returns the refreshList result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
