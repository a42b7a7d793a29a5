/*
 * Shows a ride on a map fragment: start and end markers for rider and driver, the rider's pickup
 * and dropoff markers, solid actual routes and dashed planned routes, and the counterpart's live
 * location. The public setters always store their value, but draw only once googleMap exists. When
 * the fragment first becomes visible, it adds a SupportMapFragment and waits for the map.
 * onMapReady then clears each stored value and replays it through the same setter so everything
 * gets drawn, and finally positions the camera. Every setter raises needsCameraUpdate, which
 * updateCamera consumes. Live location arrives through a local broadcast receiver registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.symebex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.symebex.FormatUtils;
import com.symebex.HitchhikerApplication;
import com.symebex.R;
import com.symebex.geo.PolylineDecoder;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.Polyline;
import com.symebex.model.trip.ride.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RideMapFragment extends Fragment {
    /**
     * Opaque red. It is used for both the actual and the planned rider line.
     */
    private static final int RIDER_COLOR = Color.argb(0xFF, 0xFF, 0, 0);
    /**
     * Opaque blue, used for both driver lines.
     */
    private static final int DRIVER_COLOR = Color.argb(0xFF, 0, 0, 0xFF);
    /**
     * Planned routes are drawn as 10-pixel dashes separated by 15-pixel gaps.
     */
    private static final List<PatternItem> DASH_PATTERN = Arrays.asList(new Dash(10F), new Gap(15F));
    /**
     * Null until onMapReady assigns it. Drawing code either checks it or is reached only from code
     * that does.
     */
    private GoogleMap googleMap;
    /**
     * Each setter and each ride-mate update sets this flag; fitCameraToMarkers clears it.
     * updateCamera does nothing while it is false.
     */
    private boolean needsCameraUpdate = false;
    private TextView warningView, copyrightView;
    private Marker mateMarker, mateArrowMarker;
    private Circle mateCircle;
    /**
     * Kept even while the map is missing so onMapReady can replay them. The setters also compare
     * against them with equals to avoid redrawing an unchanged marker.
     */
    private Address riderStartAddress, riderEndAddress, riderPickupAddress, riderDropoffAddress, driverStartAddress, driverEndAddress;
    private Marker riderStartMarker, riderEndMarker, riderPickupMarker, riderDropoffMarker, driverStartMarker, driverEndMarker;
    /**
     * The routes last passed to showTrips for each role, kept for replay and for the equality
     * check that skips redrawing.
     */
    private Route riderTrip, driverTrip, riderPlannedTrip, driverPlannedTrip;
    private com.google.android.gms.maps.model.Polyline riderTripLine, riderPlannedLine, driverTripLine, driverPlannedLine;
    /**
     * A camera position restored from saved state. updateCamera applies it once instead of fitting
     * to the markers.
     */
    private CameraPosition initialCamera;
    /**
     * The arguments of the latest accepted ride-mate update, stored so onMapReady can replay them
     * through updateRideMate.
     */
    private LatLng pendingLocation;
    private Float pendingAccuracy, pendingBearing;
    private Integer pendingTime;
    private Boolean pendingIsRider;

    /**
     * Receives RIDEMATE_LOCATION_UPDATE_MESSAGE broadcasts. Every value arrives as a string extra
     * and is parsed here. Broadcasts are ignored unless the host activity is a DetailActivity.
     */
    private final BroadcastReceiver rideMateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity parent = getActivity();
            if (!(parent instanceof DetailActivity)) return;
            //update UI with latest location
            if (intent.getExtras().size() > 1){
                double lat = Double.valueOf(intent.getExtras().getString("com.symebex.rideMateLocationLat"));
                double lng = Double.valueOf(intent.getExtras().getString("com.symebex.rideMateLocationLon"));
                Float accuracy = Float.valueOf(intent.getExtras().getString("com.symebex.rideMateLocationAccuracy"));
                Float bearing = Float.valueOf(intent.getExtras().getString("com.symebex.rideMateLocationBearing"));
                // A time in seconds, which updateRideMate subtracts from the current epoch second
                // to get the age.
                Integer time = Integer.valueOf(intent.getExtras().getString("com.symebex.rideMateLocationTime"));
                // Boolean.valueOf(String) gives true only for "true" in any case; a missing or
                // other value gives false, meaning driver.
                Boolean isRider = Boolean.valueOf(intent.getExtras().getString("com.symebex.rideMateIsRider"));

                LatLng loc = new LatLng(lat,lng);
                updateRideMate(loc, accuracy, bearing, time, isRider,context);
                // Debug builds also pop a toast at the top of the screen with the role and
                // coordinates.
                if (((HitchhikerApplication)getActivity().getApplication()).isDebuggable()) {
                    Toast toast = Toast.makeText(context, (isRider ? "rider " : "driver ") + lat + " " + lng, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            } else {
                //remove from map
                boolean isRider = Boolean.valueOf(intent.getExtras().getString("com.symebex.rideMateIsRider"));
                // A null location makes updateRideMate remove the mate circle and markers without
                // drawing new ones.
                updateRideMate(null, null, null, null, isRider, context);

                if (((HitchhikerApplication)getActivity().getApplication()).isDebuggable()) {
                    Toast toast = Toast.makeText(context, (isRider ? "rider" : "driver") + " cleared from map", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            }
        }
    };

    /**
     * Returns null for a null address, so callers can pass null to clear a marker and the field
     * simply becomes null. The icon is centred on the point, and the snippet is the formatted
     * address.
     */
    private Marker createMarker(Address addr, int icon, String title){
        if (addr==null)return null;
        LatLng loc = new LatLng(addr.getLatitude(), addr.getLongitude());
        MarkerOptions options = new MarkerOptions().position(loc);
        options.anchor(0.5F, 0.5F);
        options.snippet(FormatUtils.formatAddress(addr));
        options.title(title);
        options.icon(BitmapDescriptorFactory.fromResource(icon));
        return googleMap.addMarker(options);
    }

    /**
     * Redraws only when the map exists and the address is null or differs from the stored one;
     * null removes the old marker. Z-index 1.0 draws it above markers left at the default of 0.
     * The address is stored and the camera flagged even without a map.
     */
    public void setPickupAddress(Address addr){
        if (googleMap != null &&
                (addr==null || !addr.equals(riderPickupAddress))) {
            if (riderPickupMarker != null)
                riderPickupMarker.remove();
            riderPickupMarker = createMarker(addr, R.drawable.m_pickup_dropoff,
                    FormatUtils.capitalize(getString(R.string.ridersToMusculine)) + " " + getString(R.string.pickup));
            if (riderPickupMarker != null)
                riderPickupMarker.setZIndex(1.0F);
        }
        riderPickupAddress = addr;
        needsCameraUpdate = true;
    }

    /**
     * Same flow as setPickupAddress, for the rider's dropoff marker.
     */
    public void setDropoffAddress(Address addr){
        if (googleMap != null &&
                (addr==null || !addr.equals(riderDropoffAddress))) {
            if (riderDropoffMarker != null)
                riderDropoffMarker.remove();
            riderDropoffMarker = createMarker(addr, R.drawable.m_pickup_dropoff,
                    FormatUtils.capitalize(getString(R.string.ridersToMusculine)) + " " + getString(R.string.drop));
            if (riderDropoffMarker != null)
                riderDropoffMarker.setZIndex(1.0F);
        }
        riderDropoffAddress = addr;
        needsCameraUpdate = true;
    }

    /**
     * Joins the warnings with newlines and drops the final one. For example, ["A","B"] builds
     * "A\nB\n" and shows "A\nB". A null route blanks both views. The views stay null until
     * onMapReady looks them up.
     */
    private void showTripText(Route t){
        if (t != null) {
            if (copyrightView != null)
                copyrightView.setText(t.getCopyrights());
            if (warningView != null) {
                StringBuilder builder = new StringBuilder();
                if (t.getWarnings() != null) {
                    for (String warning : t.getWarnings()){
                        builder.append(warning);
                        builder.append("\n");
                    }
                }
                if (builder.length() > 0)
                    builder.deleteCharAt(builder.length() - 1);
                warningView.setText(builder.toString());
            }
        } else {
            if (copyrightView != null)
                copyrightView.setText("");
            if (warningView != null)
                warningView.setText("");
        }
    }

    /**
     * Null points give a null result, which callers store as the line, so a later redraw has
     * nothing to remove. A null pattern draws a solid line.
     */
    private com.google.android.gms.maps.model.Polyline createPolyline(List<GeoPoint> points, int color, float width, List<PatternItem> pattern){
        if (points == null) return null;
        PolylineOptions options = new PolylineOptions();
        options.color(color);
        options.width(width);
        options.pattern(pattern);

        for (GeoPoint p : points){
            options.add(new LatLng(p.getLat(), p.getLon()));
        }
        return googleMap.addPolyline(options);
    }

    /**
     * Passes no planned route, so showTrips removes any planned line for this role.
     */
    public void showTrip(Route t, boolean forRider){
        showTrips(t, null, forRider);
    }

    /**
     * Decodes both encoded polylines, moves the role's start and end markers to the route ends,
     * and replaces a line only when its route changed. The routes are stored at the end whether or
     * not the map exists.
     */
    public void showTrips(Route t, Route planned, boolean forRider){
        showTripText(t);
        List<GeoPoint> pts = null;
        List<GeoPoint> plannedPts = null;

        if (googleMap != null) {
            Polyline poly = (t == null ? null : t.getPolyline());
            if (poly != null) {
                pts = PolylineDecoder.decode(poly.getValue());
                // Moves the existing start and end markers to the actual route's endpoints and
                // turns the end marker to face along the route.
                updateArrowMarkers(t.getStartLocation(), null, t.getEndLocation(), forRider);
            }
            if (planned != null && planned.getPolyline() != null){
                plannedPts = PolylineDecoder.decode(planned.getPolyline().getValue());
                // The planned route moves the markers only when this role matches
                // BaseSignInActivity.isDonationEnabled(). Because this runs second, its endpoints
                // win over the actual route's.
                if (BaseSignInActivity.isDonationEnabled() == forRider)
                    updateArrowMarkers(planned.getStartLocation(), null, planned.getEndLocation(), forRider);//only update arrows for planned when relevant
            }

            if (forRider) {
                // A null route always enters this branch, so the old line is removed and replaced
                // with null. An equal route keeps its existing line.
                if (t == null || !t.equals(riderTrip)) {
                    if (riderTripLine != null)
                        riderTripLine.remove();
                    riderTripLine = createPolyline(pts, RIDER_COLOR, 5.0F, null);
                }
                if (planned == null || !planned.equals(riderPlannedTrip)) {
                    if (riderPlannedLine != null)
                        riderPlannedLine.remove();
                    riderPlannedLine = createPolyline(plannedPts, RIDER_COLOR, 5F, DASH_PATTERN);
                }
            } else {
                if (t == null || !t.equals(driverTrip)) {
                    if (driverTripLine != null)
                        driverTripLine.remove();
                    driverTripLine = createPolyline(pts, DRIVER_COLOR, 10.0F, null);
                }
                if (planned == null || !planned.equals(driverPlannedTrip)) {
                    if (driverPlannedLine != null)
                        driverPlannedLine.remove();
                    driverPlannedLine = createPolyline(plannedPts, DRIVER_COLOR, 10F, DASH_PATTERN);
                }
            }
        }
        // Stored outside the map check so onMapReady can replay the routes later.
        if (forRider) {
            riderTrip = t;
            riderPlannedTrip = planned;
        } else {
            driverTrip = t;
            driverPlannedTrip = planned;
        }
    }

    /**
     * With two or more points, frames their bounds with 60dp of padding converted by the system
     * density (at density 2.0 that is 120 px). With one point, centres it at zoom 16. An empty
     * list leaves the camera alone. Width and height are passed explicitly, so the bounds update
     * does not rely on the map having finished its own layout.
     */
    private void fitCameraToPoints(List<LatLng> pts, boolean animate){
        CameraUpdate update;
        if (pts.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < pts.size(); i++) {
                builder.include(pts.get(i));
            }
            LatLngBounds bounds = builder.build();
            DisplayMetrics metrics = getMapDisplayMetrics();
            update = CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels,
                    Float.valueOf(60 * Resources.getSystem().getDisplayMetrics().density).intValue());
        } else if (pts.size() == 1) {
            update = CameraUpdateFactory.newLatLngZoom(pts.get(0), 16.0F);
        } else {
            return;
        }
        if (animate) googleMap.animateCamera(update);
        else googleMap.moveCamera(update);
    }

    /**
     * Collects the positions of every marker that exists, including the mate marker but not its
     * arrow or accuracy circle. The flag is cleared first.
     */
    private void fitCameraToMarkers(boolean animate){
        needsCameraUpdate = false;
        List<LatLng> pts = new ArrayList<>();
        if (riderStartMarker != null)
            pts.add(riderStartMarker.getPosition());
        if (riderEndMarker != null)
            pts.add(riderEndMarker.getPosition());
        if (driverStartMarker != null)
            pts.add(driverStartMarker.getPosition());
        if (driverEndMarker != null)
            pts.add(driverEndMarker.getPosition());
        if (riderPickupMarker != null)
            pts.add(riderPickupMarker.getPosition());
        if (riderDropoffMarker != null)
            pts.add(riderDropoffMarker.getPosition());
        if (mateMarker != null)
            pts.add(mateMarker.getPosition());

        fitCameraToPoints(pts, animate);
    }

    //size of the map view, or of the window when the map is not measured yet
    private DisplayMetrics getMapDisplayMetrics(){
        // Looks up the map child fragment in the activity's fragment manager by the same container
        // id that setUserVisibleHint adds it to.
        SupportMapFragment mapFragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.heightPixels = mapFragment.getView().getHeight();
        metrics.widthPixels = mapFragment.getView().getWidth();
        // The window fallback takes 125dp off the height. At density 3.0 that removes 375 px.
        if (metrics.heightPixels == 0 || metrics.widthPixels == 0) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.heightPixels -= Float.valueOf(125 * Resources.getSystem().getDisplayMetrics().density).intValue();
        }
        return metrics;
    }

    //update the camera whenever the map is in view
    private void updateCamera(){
        // The saved camera is applied without animation, and that branch leaves needsCameraUpdate
        // set, so the next call fits the markers instead.
        if (needsCameraUpdate){
            if (initialCamera != null){
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(initialCamera));
                initialCamera = null; //use only once
            }
            else {
                fitCameraToMarkers(true);
            }
        }
    }

    /**
     * Projects both points to screen pixels, then takes atan2 of the x and y differences as the
     * end marker's rotation. For example, mid (100,200) and end (200,200) gives atan2(-100,0),
     * which is -90 degrees. Callers here pass a null mid, so the bearing runs from start to end.
     * Nothing changes unless both markers for the role already exist.
     */
    private void updateArrowMarkers(GeoPoint start, GeoPoint mid, GeoPoint end, boolean isRider){
        if (start==null|| end==null) return;
        if (mid==null) mid=start;
        Projection proj = googleMap.getProjection();
        Point p1 = proj.toScreenLocation(new LatLng(mid.getLat(), mid.getLon())),
              p2 = proj.toScreenLocation(new LatLng(end.getLat(), end.getLon()));

        Float bearing = Double.valueOf(Math.toDegrees(Math.atan2(p1.x - p2.x, p2.y - p1.y))).floatValue();
        if (isRider){
            if (riderStartMarker!=null && riderEndMarker!=null) {
                riderStartMarker.setPosition(new LatLng(start.getLat(), start.getLon()));
                riderEndMarker.setRotation(bearing);
                riderEndMarker.setPosition(new LatLng(end.getLat(), end.getLon()));
            }
        } else {
            if (driverStartMarker!=null && driverEndMarker!=null) {
                driverStartMarker.setPosition(new LatLng(start.getLat(), start.getLon()));
                driverEndMarker.setRotation(bearing);
                driverEndMarker.setPosition(new LatLng(end.getLat(), end.getLon()));
            }
        }
    }

    /**
     * Accepts only updates whose role differs from BaseSignInActivity.isDonationEnabled(); a null
     * role is dropped and nothing is stored. The previous circle and markers are always removed
     * before new ones are drawn, so at most one set is shown.
     */
    private void updateRideMate(LatLng loc, Float accuracy, Float bearing, Integer time, Boolean isRider,
                                Context context){
        if (isRider == null ||
                isRider.equals(BaseSignInActivity.isDonationEnabled())) return; //it should be from counterpart

        if (googleMap != null) {
            // Drawing is skipped when the fragment is not added, since getResources and getString
            // need a host. The update is still stored below.
            if (isAdded()) {
                if (mateCircle!=null)
                    mateCircle.remove();
                if (mateMarker!=null)
                    mateMarker.remove();
                if (mateArrowMarker!=null)
                    mateArrowMarker.remove();

                if (loc!=null) {
                    //show recent location
                    CircleOptions opts = new CircleOptions();
                    opts.center(loc);
                    // CircleOptions takes its radius in metres, so the circle shows the reported
                    // accuracy around the fix.
                    opts.radius(accuracy);
                    opts.strokeColor(getResources().getColor(R.color.map_accuracy_stroke));
                    opts.strokeWidth(1.0F);
                    opts.fillColor(getResources().getColor(R.color.map_accuracy_fill));
                    mateCircle = googleMap.addCircle(opts);

                    String title = FormatUtils.capitalize(getString(isRider ? R.string.ridersToFeminine : R.string.driversToFeminine)) +
                            " " + getString(R.string.location);
                    // Integer division truncates. With now 1000 s and time 880, minutesAgo is 2
                    // and uses the plural string. Time 940 gives 1 and the singular string. Any
                    // age under 60 s gives 0 and "now".
                    int minutesAgo = (Long.valueOf(System.currentTimeMillis() / 1000).intValue() - time) / 60;
                    String subtitle = (minutesAgo == 0 ?
                            FormatUtils.capitalize(getString(R.string.now)) :
                            (minutesAgo >= 2 ? getString(R.string.minutesAgo, minutesAgo) :
                                    getString(R.string.minuteAgo)));
                    MarkerOptions options = new MarkerOptions().position(loc).snippet(subtitle);
                    options.anchor(0.5F, 0.5F);
                    options.title(title);
                    options.icon(BitmapDescriptorFactory.fromResource(isRider ? R.drawable.m_rider_loc : R.drawable.m_driver_loc));
                    // Flat markers lie on the map surface, so the arrow's rotation is measured
                    // from map north instead of the screen top.
                    options.flat(true);
                    mateMarker = googleMap.addMarker(options);

                    //show arrow as distinct marker
                    MarkerOptions optionsArrow = new MarkerOptions().position(loc);
                    optionsArrow.anchor(0.5F, 0.5F);
                    optionsArrow.icon(BitmapDescriptorFactory.fromResource(R.drawable.m_loc_arrow));
                    optionsArrow.flat(true);
                    optionsArrow.rotation(bearing);
                    mateArrowMarker = googleMap.addMarker(optionsArrow);
                }
            }
        }
        // Stored even when nothing was drawn, and also after drawing, so a replay in onMapReady
        // recreates the mate markers.
        pendingLocation = loc;
        pendingAccuracy = accuracy;
        pendingBearing = bearing;
        pendingTime = time;
        pendingIsRider = isRider;
        needsCameraUpdate = true;
    }

    private void restoreCameraPosition(Bundle b){
        if (b != null){
            // Reads the same key that onSaveInstanceState writes.
            initialCamera = b.getParcelable("initCameraPosition");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Without a map there is no position to save, so nothing is saved and the next map will be
        // fitted to its markers.
        if (googleMap != null)
            b.putParcelable("initCameraPosition", googleMap.getCameraPosition());
        super.onSaveInstanceState(b);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Runs before the fragment can become visible, so initialCamera is ready by the time
        // onMapReady calls updateCamera.
        restoreCameraPosition(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered through the application context's LocalBroadcastManager. onDestroyView
        // unregisters the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(rideMateReceiver,
                new IntentFilter("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE"));
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Map work waits until the fragment is shown. It then finds or adds the SupportMapFragment
        // and requests the map only while googleMap is still null.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((BaseSignInActivity)getActivity()).hideKeyboard();

            SupportMapFragment mapFragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragmentMapContainer, mapFragment);
                ft.commit();
            }
            if (googleMap == null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // If the activity is gone or finishing, the map is not kept.
                        if (getActivity()==null || getActivity().isFinishing())return;
                        googleMap=map;
                        googleMap.setBuildingsEnabled(true);

                        // The my-location layer is enabled only when the coarse or fine location
                        // permission is granted.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            googleMap.setMyLocationEnabled(true);

                        // Looked up in the activity's layout and raised above the map.
                        copyrightView = getActivity().findViewById(R.id.copyrights);
                        copyrightView.bringToFront();
                        warningView = getActivity().findViewById(R.id.warnings);
                        warningView.bringToFront();

                        // Each stored value is nulled before being replayed, so the setter's
                        // equals check fails and the marker is actually drawn. Markers are
                        // replayed before routes because updateArrowMarkers only moves markers
                        // that already exist.
                        Address dStart = driverStartAddress;
                        driverStartAddress = null;
                        setStartAddress(dStart, false);

                        Address dEnd = driverEndAddress;
                        driverEndAddress = null;
                        setEndAddress(dEnd, false);

                        Address start = riderStartAddress;
                        riderStartAddress = null;
                        setStartAddress(start, true);

                        Address end = riderEndAddress;
                        riderEndAddress = null;
                        setEndAddress(end, true);

                        Address riderPickup = riderPickupAddress;
                        riderPickupAddress = null;
                        setPickupAddress(riderPickup);
                        Address riderDrop = riderDropoffAddress;
                        riderDropoffAddress = null;
                        setDropoffAddress(riderDrop);

                        // Both fields are nulled so showTrips treats the routes as changed and
                        // creates their lines.
                        Route dTrip = driverTrip;
                        Route dPlannedTrip = driverPlannedTrip;
                        driverTrip = null;
                        driverPlannedTrip = null;
                        showTrips(dTrip, dPlannedTrip, false);

                        Route rTrip = riderTrip;
                        Route rPlannedTrip = riderPlannedTrip;
                        riderTrip = null;
                        riderPlannedTrip = null;
                        showTrips(rTrip, rPlannedTrip, true);

                        // If no update was stored, pendingIsRider is null and updateRideMate
                        // returns at once, leaving the pending fields null.
                        LatLng loc = pendingLocation;
                        Float accuracy = pendingAccuracy;
                        Float bearing = pendingBearing;
                        Integer time = pendingTime;
                        Boolean isRider = pendingIsRider;
                        pendingLocation = null;
                        pendingAccuracy = null;
                        pendingBearing = null;
                        pendingTime = null;
                        pendingIsRider = null;
                        updateRideMate(loc, accuracy, bearing, time, isRider, getActivity().getApplicationContext());

                        //updateCamera may call fitCamera which is dependent on map fragment having been measured so call
                        //it after everything. The initialCamera if available will just be set, else find the bounds
                        //with all the points
                        updateCamera();
                    }
                });
            } else {
                // The map is already ready, so only any camera change queued while the fragment
                // was hidden is applied.
                updateCamera();
            }
        }
    }

    /**
     * Same redraw-on-change flow as setStartAddress. Anchoring at 0.9 of the icon height puts the
     * point near the icon's bottom edge instead of its centre.
     */
    public void setEndAddress(Address addr, boolean forRider){
        if (googleMap != null) {
            if (forRider){
                if (addr==null || !addr.equals(riderEndAddress)) {
                    if (riderEndMarker != null)
                        riderEndMarker.remove();
                    riderEndMarker = createMarker(addr, R.drawable.m_rider_end,
                            FormatUtils.capitalize(getString(R.string.ridersToMusculine)) + " " + getString(R.string.end));
                    if (riderEndMarker != null) {
                        riderEndMarker.setAnchor(0.5F, 0.9F);
                    }
                }
            } else {
                if (addr==null || !addr.equals(driverEndAddress)) {
                    if (driverEndMarker != null)
                        driverEndMarker.remove();
                    driverEndMarker = createMarker(addr, R.drawable.m_driver_end,
                            FormatUtils.capitalize(getString(R.string.driversToMusculine)) + " " + getString(R.string.end));
                    if (driverEndMarker != null) {
                        driverEndMarker.setAnchor(0.5F, 0.9F);
                    }
                }
            }
        }
        if (forRider)
            riderEndAddress = addr;
        else
            driverEndAddress = addr;
        needsCameraUpdate = true;
    }

    /**
     * Start markers keep the centred anchor set by createMarker. The address is stored for the
     * role even without a map.
     */
    public void setStartAddress(Address addr, boolean forRider) {
        if (googleMap != null) {
            if (forRider){
                if (addr==null || !addr.equals(riderStartAddress)) {
                    if (riderStartMarker != null)
                        riderStartMarker.remove();
                    riderStartMarker = createMarker(addr, R.drawable.m_rider_start,
                            FormatUtils.capitalize(getString(R.string.ridersToMusculine)) + " " + getString(R.string.start));
                }
            } else {
                if (addr==null || !addr.equals(driverStartAddress)) {
                    if (driverStartMarker != null)
                        driverStartMarker.remove();
                    driverStartMarker = createMarker(addr, R.drawable.m_driver_start,
                            FormatUtils.capitalize(getString(R.string.driversToMusculine)) + " " + getString(R.string.start));
                }
            }
        }
        if (forRider)
            riderStartAddress = addr;
        else
            driverStartAddress = addr;
        needsCameraUpdate = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the receiver stops getting broadcasts
        // once the view is gone.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(rideMateReceiver);
    }
}
