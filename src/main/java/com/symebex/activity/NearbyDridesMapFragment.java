/*
 * Shows trip offers and requests as coloured route lines on a Google map, lets a tap pick a route
 * near the tap point, and shows that trip's details in a card at the bottom of the screen. The map
 * arrives asynchronously. Once it is ready, the fragment draws the activity's trip list, centres
 * the camera on a saved position or the last known location, and re-applies any selection restored
 * from saved state. A tap turns the current zoom into a search radius in metres and gathers the
 * routes whose decoded path lies within that radius. Repeated taps step through those routes with
 * rideCycleIndex. The selection state is shared by highlightedDride, the overlay line
 * highlightedRoute, the two endpoint markers and the card view, and each of these is removed
 * before it is rebuilt.
 */
package com.symebex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.geo.GeoMath;
import com.symebex.geo.PolylineDecoder;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.Polyline;
import com.symebex.model.trip.ride.Ride;
import com.symebex.profile.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that displays the map of nearby drides and rides.
 */
public class NearbyDridesMapFragment extends Fragment {

    private static final String TAG = NearbyDridesMapFragment.class.getName();
    /**
     * Zoom used when centring on the last known location; a saved camera position takes precedence
     * over it.
     */
    private static final Float DEFAULT_ZOOM = 5.0f;

    private TextView copyrightsView;
    private TextView warningsView;
    private GoogleMap map;
    private CameraPosition cameraPosition;
    /**
     * Route lines of the trips now shown, keyed by trip id. clearMarkers creates this map on first
     * use and empties it on every showDrides call.
     */
    private Map<Long, com.google.android.gms.maps.model.Polyline> markers;
    /**
     * Trip now selected. Taps set it, restoreState fills it from the bundle, and
     * onSaveInstanceState serializes it. The card's click listener reads it when the click fires,
     * not when the card is built.
     */
    private TripWrapper highlightedDride;
    /**
     * Wide, semi-transparent line drawn over the selected route. updateHighlight replaces it on
     * each highlight and removes it on un-highlight.
     */
    private com.google.android.gms.maps.model.Polyline highlightedRoute;
    /**
     * The start and end markers are added together by addEndpointMarkers and removed together by
     * clearEndpointMarkers. While either one is non-null, no new pair is added.
     */
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Position for the next tap's pick from the nearby list. Each tap advances it once or twice,
     * and resetMap sets it back to 1.
     */
    private int rideCycleIndex = 1;
    /**
     * Created in onActivityCreated before restoreState runs, because restoreState needs it.
     */
    private DrideSerializer serializer;

    private void showCopyrights(TripWrapper dride) {
        if (copyrightsView != null) {
            copyrightsView.setText(dride.getRoute().getCopyrights());
        }
    }

    /**
     * Draws the highlight line first, then builds a new card only when the selected trip has a
     * start address. The card is added to the container before its fields are filled, and tapping
     * it opens DetailActivity for the selected trip.
     */
    private void showInfoCard() {
        updateHighlight(highlightedDride, true);
        if (highlightedDride != null && highlightedDride.getRoute() != null &&
                highlightedDride.getRoute().getStartAddress() != null) {

            final FrameLayout root = (FrameLayout) getActivity().findViewById(R.id.nearby_drides_container);
            getActivity().findViewById(R.id.nearbyDridesMapFragment);
            // Inflated without attaching, so the layout params built below take effect when
            // root.addView runs.
            View card = LayoutInflater.from(getActivity()).inflate(R.layout.nearby_dride_info, root, false);
            card.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
                    // The id string matches the key used for markers and the cycle comparison.
                    detailIntent.putExtra("com.symebex.drideId", highlightedDride.getId().toString());
                    detailIntent.putExtra("com.symebex.drideJustImported", String.valueOf(highlightedDride.isJustImported()));
                    // Started from the activity, so the result comes back to the activity's
                    // onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(detailIntent, 10002);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });

            // Full-width card pinned to the bottom centre of the container. The margins are raw
            // pixels.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.setMargins(20, 0, 20, 20);
            root.addView(card, params);

            // These lookups go through the activity, so they find the card's views only because
            // addView has already run.
            ImageView icon = (ImageView) getActivity().findViewById(R.id.drideIcon);
            TextView title = (TextView) getActivity().findViewById(R.id.startAddressText);
            TextView subTitle = (TextView) getActivity().findViewById(R.id.startTimeText);
            TextView priceView = (TextView) getActivity().findViewById(R.id.priceView);
            TextView endAddressText = (TextView) getActivity().findViewById(R.id.endAddressText);
            final ImageView portraitView = (ImageView) getActivity().findViewById(R.id.portraitImg);

            icon.setImageResource(highlightedDride.isRequest() ? R.drawable.ic_ride : R.drawable.ic_drive);
            title.setText(highlightedDride.getRoute().getStartAddress());
            // times are stored in seconds
            String subtitleStr = FormatUtils.formatTimeRange(
                    highlightedDride.getStartTimeMin() * 1000L,
                    highlightedDride.getStartTimeMax() * 1000L,
                    highlightedDride.getRoute().getStartLocationTimeZone(), highlightedDride.getStartTimeLexically(), highlightedDride.getRepeatDayScheme(), highlightedDride.getRepeatUntilTime(), getActivity());
            subTitle.setText(subtitleStr);

            // The price is shown only when it is set and positive; otherwise the text from any
            // earlier card is cleared.
            if (highlightedDride.getPrice() != null && highlightedDride.getPrice() > 0) {
                String priceStr = FormatUtils.formatRoundedWithUnit(highlightedDride.getPrice(), highlightedDride.getCurrency());
                priceView.setText(priceStr);
            } else {
                priceView.setText("");
            }
            endAddressText.setText(highlightedDride.getRoute().getEndAddress());

            // The user profile loads first and the portrait image after it, both asynchronously.
            // The portrait view captured here is updated whenever the image arrives.
            final BaseSignInActivity activity = (BaseSignInActivity) getActivity();
            activity.loadUser(new BaseSignInActivity.UserLoadListener() {
                @Override
                public void onUserLoaded(final UserProfile profile) {
                    activity.loadImageUri(new ImageManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                            portraitView.setImageDrawable(drawable);
                        }
                    }, profile.getImageUrl());
                }
            }, highlightedDride.getAuthorUserId(), highlightedDride.getAuthorAccountProvider(), highlightedDride.getAuthorAccountName());
        }
    }

    /**
     * Adds a pair only when none is shown, so callers clear the old pair first when the selection
     * changes. The end marker's rotation comes from the on-screen direction from start to end
     * under the current projection, so it depends on where the camera is at that moment.
     */
    private void addEndpointMarkers() {
        if (highlightedDride != null && startMarker == null && endMarker == null) {
            GeoPoint start = highlightedDride.getRoute().getStartLocation();
            GeoPoint end = highlightedDride.getRoute().getEndLocation();

            Projection projection = map.getProjection();
            Point startPoint = projection.toScreenLocation(new LatLng(start.getLat(), start.getLon()));
            Point endPoint = projection.toScreenLocation(new LatLng(end.getLat(), end.getLon()));
            // Screen y grows downward. With the end straight below the start, dx is 0 and dy is
            // positive, and atan2 gives 0 degrees. With the end straight to the right, dx is
            // negative and dy is 0, which gives -90 degrees.
            double dy = endPoint.y - startPoint.y;
            double dx = startPoint.x - endPoint.x;
            float bearing = Double.valueOf(Math.toDegrees(Math.atan2(dx, dy))).floatValue();

            // start marker
            startMarker = createEndpointMarker(start, 0, true);

            // end marker
            endMarker = createEndpointMarker(end, bearing, false);
        }
    }

    /**
     * Picks the start or end icon, switching between driver and rider icon sets by
     * isDonationEnabled. Only the end marker is given a non-zero rotation by its caller.
     */
    private Marker createEndpointMarker(GeoPoint point, float bearing, boolean isStart) {
        LatLng latLng = new LatLng(point.getLat(), point.getLon());

        @DrawableRes int iconId = isStart ?
                BaseSignInActivity.isDonationEnabled() ? R.drawable.m_driver_start : R.drawable.m_rider_start :
                BaseSignInActivity.isDonationEnabled() ? R.drawable.m_driver_end : R.drawable.m_rider_end;

        // The start icon is centred on its point. The end icon is placed so that 90% of its height
        // sits above the point.
        float anchorY = isStart ? 0.5f : 0.9f;

        return map.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, anchorY)
                .rotation(bearing)
                .icon(BitmapDescriptorFactory.fromResource(iconId)));
    }

    /**
     * Returns null and draws nothing when the route, its encoded polyline or the map is missing.
     * Callers must allow for null. Requests are drawn in red and offers in blue.
     */
    private com.google.android.gms.maps.model.Polyline drawRoute(TripWrapper dride, int width, int alpha, int color) {
        if (dride.getRoute() != null && dride.getRoute().getPolyline() != null && map != null) {
            PolylineOptions polylineOpts = new PolylineOptions();

            // full alpha fades with the hours left until departure, down to 120
            if (alpha == 0x000000FF) {
                // Both values are whole hours counted from the epoch, since start times are in
                // seconds. A trip 10 hours away gives 255 - 10 = 245. One 200 hours away gives 55,
                // which is raised to the floor 0x78, or 120. A start already past gives a negative
                // count, clamped to 0, so the alpha stays 255.
                final int hourIncremented = (int) (System.currentTimeMillis() / 3600000);
                final int hoursFromNow = (dride.getStartTimeMin() / 3600) - hourIncremented;
                alpha = Math.max(alpha - Math.max(hoursFromNow, 0), 0x78);
            }

            if (dride.isRequest()) {
                polylineOpts.color(Color.argb(alpha, 0xff, 0x00, 0x00));
            } else {
                polylineOpts.color(Color.argb(alpha, 0x00, 0x00, 0xff));
            }
            polylineOpts.width(width);

            // Decoded points are added in order, so the line follows the route in its encoded
            // sequence.
            for (GeoPoint geoPoint : PolylineDecoder.decode(dride.getRoute().getPolyline().getValue())) {
                polylineOpts.add(new LatLng(geoPoint.getLat(), geoPoint.getLon()));
            }
            return map.addPolyline(polylineOpts);
        }
        return null;
    }

    /**
     * Joins the route's warnings one per line and drops the final newline, so the list a, b
     * becomes a, newline, b. A null or empty list clears the view.
     */
    private void showWarnings(TripWrapper dride) {
        if (warningsView != null) {
            final StringBuilder warning = new StringBuilder();
            if (dride.getRoute().getWarnings() != null) {
                for (String warn : dride.getRoute().getWarnings()) {
                    warning.append(warn).append("\n");
                }
            }
            if (warning.length() > 0) {
                warning.deleteCharAt(warning.length() - 1);
            }
            warningsView.setText(warning.toString());
        }
    }

    /**
     * Removes every route line from the map and empties the map of lines, or creates that map on
     * first use. Callers can therefore put into markers straight after this call.
     */
    private void clearMarkers() {
        if (markers != null) {
            for (com.google.android.gms.maps.model.Polyline marker : markers.values()) {
                marker.remove();
            }
            markers.clear();
        } else {
            markers = new HashMap<>();
        }
    }

    /**
     * With two or more points, the camera fits their bounds inside the map's measured size with 60
     * dp of padding, which is 120 px at density 2. A single point is centred at zoom 16. An empty
     * list leaves the camera where it is.
     */
    private void fitCamera(List<LatLng> points, boolean animate) {
        CameraUpdate update;
        if (points.size() > 1) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (int i = 0; i < points.size(); i++) {
                boundsBuilder.include(points.get(i));
            }
            LatLngBounds bounds = boundsBuilder.build();
            DisplayMetrics metrics = getMapMetrics();
            update = CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, Float.valueOf(60 * Resources.getSystem().getDisplayMetrics().density).intValue());
        } else if (points.size() == 1) {
            update = CameraUpdateFactory.newLatLngZoom(points.get(0), 16f);
        } else {
            return;
        }

        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Uses the map view's own size. If the view has not been laid out and reports a zero
     * dimension, it uses the whole display minus 125 dp of height. In both cases a further 200 px
     * comes off the height, so a 1600 px tall view yields 1400.
     */
    private DisplayMetrics getMapMetrics() {
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer);

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.heightPixels = mapFragment.getView().getHeight();
        metrics.widthPixels = mapFragment.getView().getWidth();

        if (metrics.heightPixels == 0 || metrics.widthPixels == 0) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Integer heightToSubtract = Float.valueOf(125 * Resources.getSystem().getDisplayMetrics().density).intValue();
            metrics.heightPixels = metrics.heightPixels - heightToSubtract;
        }

        metrics.heightPixels = metrics.heightPixels - 200;

        return metrics;
    }

    /**
     * Collects the activity's trips whose decoded route passes within searchRadius metres of the
     * tap point. Every trip's route is assumed to be non-null here.
     */
    private List<TripWrapper> findNearbyDrides(GeoPoint touchedPoint, int searchRadius) {
        List<TripWrapper> dridesInVicinity = new ArrayList<>();
        if (getActivity() != null) {
            List<TripWrapper> recordedDrides = ((NearbyDridesActivity) getActivity()).getTrips();

            if (recordedDrides != null) {
                for (TripWrapper dride : recordedDrides) {
                    // The bounds test, widened by the radius, runs first, so a polyline is decoded
                    // only for routes whose box is near the tap.
                    if (GeoMath.isWithinBoundsWithMargin(touchedPoint, dride.getRoute().getBounds(), searchRadius)) {
                        Polyline polyline = dride.getRoute().getPolyline();
                        if (polyline != null && polyline.getValue() != null
                                && GeoMath.distanceToPath(touchedPoint, PolylineDecoder.decode(polyline.getValue())) < searchRadius) {
                            dridesInVicinity.add(dride);
                        }
                    }
                }
            }
        }
        // Returns null instead of an empty list when nothing matched; onDridesLoaded accepts
        // either.
        if (!dridesInVicinity.isEmpty()) {
            // entries awaiting a rating go last
            Collections.sort(dridesInVicinity, new Comparator<TripWrapper>() {
                @Override
                public int compare(TripWrapper trip1, TripWrapper trip2) {
                    // Collections.sort is stable, so inside each group the trips keep the
                    // activity's list order.
                    if (trip1.isJustImported() && !trip2.isJustImported()) {
                        return 1;
                    } else if (!trip1.isJustImported() && trip2.isJustImported()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            return dridesInVicinity;
        }
        return null;
    }

    /**
     * A camera position restored from the bundle wins over the device location. Location is read
     * only with a connected client and either coarse or fine permission granted. Otherwise, or
     * when no last location is known, the camera stays where it is.
     */
    private void moveToCurrentLocation() {
        if (map != null) {
            if (cameraPosition != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                Location currentLocation = null;
                BaseSignInActivity activity = (BaseSignInActivity) getActivity();
                GoogleApiClient mGoogleApiClient = activity.locationClient;
                boolean haveLocation = mGoogleApiClient != null && mGoogleApiClient.isConnected();
                if (haveLocation) {
                    haveLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
                if (haveLocation) {
                    currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                }
                if (currentLocation != null) {
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), DEFAULT_ZOOM));
                }
            }
        }
    }

    /**
     * Replaces all route lines with those of the given list; a null list just clears the map.
     * Trips without a drawable route get no entry in markers.
     */
    public void showDrides(List<TripWrapper> seekedDrides) {
        clearMarkers();
        if (seekedDrides != null) {
            for (final TripWrapper dride : seekedDrides) {
                int width = 5; // normal state
                int alpha = 255; // full alpha
                int color = 1;
                com.google.android.gms.maps.model.Polyline markerLine = drawRoute(dride, width, alpha, color);
                if (markerLine != null) {
                    // Route lines are keyed by the dride's id.
                    markers.put(dride.getId(), markerLine);
                }
                showCopyrights(dride);
                showWarnings(dride);
            }
        }
    }

    /**
     * Order matters here. The highlight line is removed while highlightedDride is still set,
     * because updateHighlight does nothing for null. The index reset makes the next tap start from
     * position 1 again.
     */
    public void resetMap() {
        clearMarkers();
        rideCycleIndex = 1;
        updateHighlight(highlightedDride, false);
        highlightedDride = null;
        clearEndpointMarkers();
        hideInfoCard();
    }

    /**
     * Frames the selected trip's endpoint markers. With no markers the camera is left alone, and
     * with only one it zooms in on that marker.
     */
    public void fitCameraToRoute(boolean animate) {
        List<LatLng> points = new ArrayList<>();
        if (startMarker != null) {
            points.add(startMarker.getPosition());
        }
        if (endMarker != null) {
            points.add(endMarker.getPosition());
        }

        fitCamera(points, animate);
    }

    /**
     * Restores saved state, registers a one-time location-connection callback that loads or shows
     * trips, adds the map fragment if it is absent, and wires up the map once it is ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        serializer = new DrideSerializer();
        restoreState(savedInstanceState);

        // Kept for the callback, which may run after the fragment is detached.
        final BaseSignInActivity activity = (BaseSignInActivity) getActivity();
        // The callback checks that the activity is still live, because it may fire after the
        // fragment has left.
        activity.connectLocationClient(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {

            }

            @Override
            public void onConnected(Bundle bundle) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Automatic loading is skipped when the launching intent carries a
                    // com.symebex.driderUserMode extra.
                    if (getActivity().getIntent() == null || getActivity().getIntent().getExtras() == null || getActivity().getIntent().getExtras().getString("com.symebex.driderUserMode") == null) {
                        if (((NearbyDridesActivity) getActivity()).isLocationOnlyMode()) {
                            moveToCurrentLocation();
                        } else {
                            List<TripWrapper> nearbyDrides = ((NearbyDridesActivity) getActivity()).getTrips();
                            // With no list yet, a signed-in user triggers a request starting at 0;
                            // a signed-out user gets nothing here.
                            if (nearbyDrides == null) {
                                if (AppSession.getInstance().isSignedIn()) {
                                    ((NearbyDridesActivity) getActivity()).requestTrips(0);
                                    // show the tap hint unless it was already used
                                    showTapHint();
                                }
                            } else {
                                // Redraws the routes and the card for any trip already selected.
                                // showInfoCard adds no card when no trip is selected.
                                showDrides(nearbyDrides);
                                hideInfoCard();
                                showInfoCard();
                            }
                        }
                    }
                }

                // Unregistered after its first connection, so later reconnects do not reload trips
                // or move the camera again.
                activity.locationClient.unregisterConnectionCallbacks(this);
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.fragmentMapContainer);
        // The map fragment is added only once. On recreation, the fragment manager already holds
        // it under the container id.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragmentMapContainer, mapFragment);
            ft.commit();
        }
        // All listeners and the first drawing wait for the map, since every method that draws
        // needs a non-null map.
        if (map == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        map = googleMap;
                        map.setBuildingsEnabled(true);
                        // Found before any route is shown, so the routes' copyrights and warnings
                        // show.
                        copyrightsView = (TextView) getActivity().findViewById(R.id.copyrights);
                        copyrightsView.bringToFront();
                        warningsView = (TextView) getActivity().findViewById(R.id.warnings);
                        warningsView.bringToFront();

                        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                        if (hasPermission) {
                            map.setMyLocationEnabled(true);
                        }

                        final GoogleMap.OnMapClickListener tapListener = new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng touchedPoint) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    // getting the radius the smartphone display has by using mercator projection zoom level
                                    // and convert this to the real size of this radius on the earth
                                    int merZoom = Double.valueOf(Math.pow(2, map.getCameraPosition().zoom)).intValue();
                                    int smartphoneRadius = 40075017 / merZoom; // earth's circumference in meters
                                    int searchRadius = smartphoneRadius / 15;

                                    GeoPoint touchedGeoPoint = new GeoPoint();
                                    touchedGeoPoint.setLat(touchedPoint.latitude);
                                    touchedGeoPoint.setLon(touchedPoint.longitude);
                                    touchedGeoPoint.setLatRad(Math.toRadians(touchedPoint.latitude));
                                    touchedGeoPoint.setLonRad(Math.toRadians(touchedPoint.longitude));
                                    // Gives null or a list in which just-imported trips come last;
                                    // onDridesLoaded picks one from it and highlights it.
                                    List<TripWrapper> dridesInVicinity = findNearbyDrides(touchedGeoPoint, searchRadius);

                                    onDridesLoaded(dridesInVicinity);
                                }
                            }
                        };
                        map.setOnMapClickListener(tapListener);

                        // A tap on an endpoint marker is treated as a map tap at the marker's
                        // position. Returning true suppresses the default marker behaviour.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                tapListener.onMapClick(marker.getPosition());
                                return true;
                            }
                        });

                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                if (getActivity() != null) {
                                    getActivity().isFinishing();
                                }
                            }
                        });

                        // Runs before the routes are drawn, so a restored camera or the last
                        // location is applied first; showDrides itself never moves the camera.
                        moveToCurrentLocation();

                        List<TripWrapper> drides = ((NearbyDridesActivity) getActivity()).getTrips();
                        showDrides(drides);

                        // Re-applies the selection read from the bundle, now that the map can draw
                        // its markers and lines.
                        if (highlightedDride != null) {
                            highlightDride(highlightedDride);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the hint while the preference is unset or true. onDridesLoaded sets it to false on the
     * first tap by a signed-in user.
     */
    public void showTapHint() {
        SharedPreferences sharedPref = AppSession.getInstance().getPreferences();

        Boolean showHint = Boolean.valueOf(sharedPref.getBoolean(getString(R.string.prefKeyShowInitToastInNearbyDrides), true));
        if (showHint) {
            Toast.makeText(getActivity(), getString(R.string.tapRouteToSeeDetails), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs a ready map, because addEndpointMarkers reads its projection. Markers are added only
     * when no pair is shown, and showInfoCard also draws the highlight line.
     */
    public void highlightDride(TripWrapper dride) {
        highlightedDride = dride;
        addEndpointMarkers();
        // showInfoCard adds a new card view on every call, so a card already shown goes first.
        hideInfoCard();
        showInfoCard();
    }

    /**
     * Whenever a trip is given, it removes the previous overlay line, and it draws a new 16 px
     * line at alpha 70 only when highlight is true. Because 70 is not 255, drawRoute applies no
     * time fading to it. Nothing is removed when the trip is null.
     */
    private void updateHighlight(TripWrapper dride, boolean highlight) {
        if (dride != null) {
            if (highlightedRoute != null) {
                highlightedRoute.remove();
            }

            if (highlight) {
                int width = 16; // selected state
                int alpha = 70; // semi transparent
                int color = 0;
                highlightedRoute = drawRoute(dride, width, alpha, color);
            }
        }
    }

    /**
     * Removes the highlight line, then removes the view with the info card's id from the container
     * if one is present.
     */
    private void hideInfoCard() {
        updateHighlight(highlightedDride, false);
        FrameLayout root = (FrameLayout) getActivity().findViewById(R.id.nearby_drides_container);
        View card = getActivity().findViewById(R.id.nearby_dride_info);
        if (card != null) {
            root.removeView(card);
        }
    }

    /**
     * Nulls both fields so that the next addEndpointMarkers call adds a new pair.
     */
    private void clearEndpointMarkers() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    /**
     * Reads the camera position and the serialized selection written by onSaveInstanceState. If
     * parsing fails, the error is logged and no trip is selected.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            cameraPosition = savedState.getParcelable("initCameraPosition");
            final String serializedDride = savedState.getString("drideHighlighted");
            try {
                if (serializedDride != null && !serializedDride.isEmpty()) {
                    // The class chosen for parsing depends on isDonationEnabled, so saving and
                    // restoring must see the same setting.
                    if (BaseSignInActivity.isDonationEnabled()) {
                        highlightedDride = TripWrapper.fromTrip(serializer.deserialize(serializedDride, Drive.class));
                    } else {
                        highlightedDride = TripWrapper.fromRequest(serializer.deserialize(serializedDride, Ride.class));
                    }
                }
            } catch (IOException | IllegalArgumentException exception) {
                Log.e(TAG, "Failed to restore instance", exception);
            }
        }
    }

    /**
     * Handles a map tap. It turns off the tap hint, clears the old selection, and picks one trip
     * from the results using rideCycleIndex.
     */
    private void onDridesLoaded(List<TripWrapper> dridesInVicinity) {
        if (AppSession.getInstance().isSignedIn() &&
                Boolean.valueOf(AppSession.getInstance().getPreferences().getBoolean(getString(R.string.prefKeyShowInitToastInNearbyDrides),
                true))) {
            // commit writes synchronously, so the hint stays off even if the process ends right
            // after the tap.
            final SharedPreferences.Editor key = AppSession.getInstance().getPreferences().edit();
            key.putBoolean(getString(R.string.prefKeyShowInitToastInNearbyDrides), false);
            key.commit();
        }

        clearEndpointMarkers();
        hideInfoCard();

        // The previous highlight is kept only to compare ids against, so a repeated tap
        // moves on to another entry.
        TripWrapper lastHighlightedDride = highlightedDride;
        highlightedDride = null;

        if (dridesInVicinity != null && !dridesInVicinity.isEmpty()) {
            // With three results and the index at 1, the first tap picks entry 1 and leaves the
            // index at 2. If entry 1 was the last one highlighted, entry 2 is taken and the index
            // becomes 3. With a single result that matches, both picks land on it, so it is
            // highlighted again.
            TripWrapper firstDride = dridesInVicinity.get((rideCycleIndex++) % dridesInVicinity.size());
            // consecutive taps cycle through the results, skipping the one highlighted last
            if (lastHighlightedDride != null && firstDride.getId().equals(lastHighlightedDride.getId())) {
                firstDride = dridesInVicinity.get((rideCycleIndex++) % dridesInVicinity.size());
            }
            highlightDride(firstDride);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * The keys match those read by restoreState. The camera is saved only once the map exists, and
     * a serialization failure is logged and the selection is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            outState.putParcelable("initCameraPosition", map.getCameraPosition());
        }
        try {
            if (highlightedDride != null) {
                outState.putString("drideHighlighted", serializer.serialize(highlightedDride));
            }
        } catch (IOException exception) {
            Log.e(TAG, "Failed to save instance", exception);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the activity for location permission on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((BaseSignInActivity) getActivity()).requestLocationPermission();
    }

    /**
     * Disconnects the activity's location client whenever the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (((BaseSignInActivity) getActivity()).locationClient != null) {
            ((BaseSignInActivity) getActivity()).locationClient.disconnect();
        }
    }

    /**
     * Re-checks location permission, turns on the my-location layer when it is granted, then
     * recentres through moveToCurrentLocation. It does nothing before the map is ready.
     */
    public void refreshLocation() {
        if (map != null) {
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                map.setMyLocationEnabled(true);
            }
            moveToCurrentLocation();
        }
    }
}
