/*
 * Robolectric tests of the nearby map. seedDrives registers a driver and stores two drives: one
 * with the default trip route, and one with another polyline and start point. mapOf awaits the map
 * fragment and the map it delivers through a callback. The first test places the device, signs in
 * as a rider and taps the map to open the drive's detail. The second test feeds app links to the
 * deep link activity and opens the activity that the link starts.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.http.HttpRequestInitializer;
import com.symebex.activity.DetailActivity;
import com.symebex.activity.ListActivity;
import com.symebex.activity.NearbyDridesActivity;
import com.symebex.activity.ParseDeepLinkActivity;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NearbyTest extends AppTest {
    private final HttpRequestInitializer dora = facebook("d1", "driver@example.org");

    private static GoogleMap mapOf(NearbyDridesActivity nearby) {
        // One-element array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        // The fragment may be added after setup, so it is awaited before its map is requested.
        await(() -> nearby.getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer) != null);
        ((SupportMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    private Drive[] seedDrives() throws Exception {
        register(dora, "driver-phone", "Dora Driver");
        RideShareEndpoint asDora = rideShare(dora);
        Drive near = asDora.insertDrive(trip(new Drive(), now() + 3600)).execute();
        // Built but not inserted yet, so its route and start location can be changed first.
        Drive far = trip(new Drive(), now() + 3600);
        far.getRoute().setPolyline(new com.symebex.model.trip.ride.Polyline().setValue("_ibE_ibE_af@?"))
                .getStartLocation().setLat(1.0).setLon(1.0);
        asDora.insertDrive(far).execute();
        // Only the near drive is returned; the far one exists to be left off the map.
        return new Drive[] {near};
    }

    @Test
    public void nearbyDrivesAreDrawnAndATapOnOneOpensItsDetail() throws Exception {
        Drive near = seedDrives()[0];
        // Puts the device at lat 48.15, lon 11.5, next to the near drive.
        NewTripTest.locateDevice(48.15, 11.5);
        AppSession.getInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        AppSession.getInstance().setUserMode("rider");
        signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        NearbyDridesActivity nearby = Robolectric.buildActivity(NearbyDridesActivity.class).setup().get();
        GoogleMap map = mapOf(nearby);
        // A single polyline means that only the near drive is drawn, not the far one that starts
        // at lat 1, lon 1.
        await(() -> nearby.getTrips() != null && map.getPolylines().size() == 1);
        assertEquals(near.getId(), nearby.getTrips().get(0).getId());

        // A tap near the drawn route selects that drive and shows its info panel.
        map.click(new LatLng(48.2, 11.5));
        await(() -> nearby.findViewById(R.id.nearby_dride_info) != null);
        assertEquals("Start " + near.getStartTimeMin(), ((TextView) nearby.findViewById(R.id.startAddressText)).getText().toString());
        nearby.findViewById(R.id.nearby_dride_info).performClick();
        // The info panel starts the detail for a result and passes the drive id as a string extra.
        Intent detail = shadowOf(nearby).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(near.getId().toString(), detail.getStringExtra("com.symebex.drideId"));
    }

    /**
     * Puts the target into the extra bundle that app link data arrives in, under target_url, and
     * also uses it as the intent's data URI.
     */
    private static Intent appLink(String target) {
        Bundle data = new Bundle();
        data.putString("target_url", target);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(target)).putExtra("al_applink_data", data);
    }

    @Test
    public void aDeepLinkWithADriveIdOpensTheNearbyMapOnThatDrive() throws Exception {
        Drive near = seedDrives()[0];
        signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        // A driveId in the query makes the link open the nearby map rather than the list.
        ParseDeepLinkActivity link = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                appLink("https://backend.example/appLinkMetadata/drideDetail?driveId=" + near.getId() + "&lang=en")).setup().get();
        Intent opened = shadowOf(link).getNextStartedActivity();
        assertEquals(NearbyDridesActivity.class.getName(), opened.getComponent().getClassName());

        NearbyDridesActivity nearby = Robolectric.buildActivity(NearbyDridesActivity.class, opened).setup().get();
        GoogleMap map = mapOf(nearby);
        // When the link opens it, the map shows the linked drive's panel without a tap, and both
        // seeded drives are drawn.
        await(() -> nearby.findViewById(R.id.nearby_dride_info) != null);
        assertEquals(2, map.getPolylines().size());
        assertEquals("Start " + near.getStartTimeMin(), ((TextView) nearby.findViewById(R.id.startAddressText)).getText().toString());

        // Without a driveId the same link path falls back to the list.
        ParseDeepLinkActivity noId = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                appLink("https://backend.example/appLinkMetadata/drideDetail?lang=en")).setup().get();
        assertEquals(ListActivity.class.getName(), shadowOf(noId).getNextStartedActivity().getComponent().getClassName());
    }
}
