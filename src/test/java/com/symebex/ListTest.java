/*
 * Robolectric tests of the trip list screen, run against a test server. The base class's helpers
 * seed drives, rides and matches through the endpoint clients, and signInGina then opens the list
 * as the Google account that owns those drives. Each test reads the screen through the status text
 * and the trip spinner helpers, and awaits loads that finish later than the call that starts them.
 * One test follows a match row into the detail screen. The others cover an empty list, a stopped
 * server, the historical and rider queries, and a spinner restored from saved state.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.api.client.http.HttpRequestInitializer;
import com.symebex.activity.DetailActivity;
import com.symebex.activity.ListActivity;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

public class ListTest extends AppTest {
    /**
     * Same account id as signInGina signs in with, so the drives inserted through this client are
     * the ones the list loads.
     */
    private final HttpRequestInitializer gina = asGoogleUser("g-42", "gina@example.org");
    /**
     * A second account, registered in the first test, that owns the rides matched to the drives.
     */
    private final HttpRequestInitializer rick = facebook("r1", "rider@example.org");

    private ListActivity signInGina() {
        return signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
    }

    /**
     * Text of the status line, which each test compares against string resources.
     */
    private static String status(ListActivity list) {
        return ((TextView) list.findViewById(R.id.drideStatus)).getText().toString();
    }

    private static Spinner trips(ListActivity list) {
        return list.findViewById(R.id.drideSpinner);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aDriversDrivesLoadNewestStartFirstAndTheirMatchesOpenTheDetail() throws Exception {
        register(rick, "rider-phone", "Rick Rider");
        RideShareEndpoint asGina = rideShare(gina);
        RideShareEndpoint asRick = rideShare(rick);
        // The starts are one and two hours ahead, in seconds from now, so late must be the first
        // spinner item.
        Drive early = asGina.insertDrive(trip(new Drive(), now() + 3600)).execute();
        Drive late = asGina.insertDrive(trip(new Drive(), now() + 7200)).execute();
        // Two rides are each matched to the later drive, so the match list of that drive, the one
        // selected first, has two rows.
        for (int i = 0; i < 2; i++) {
            Ride ride = asRick.insertRide(trip(new Ride(), now() + 3600)).execute();
            asRick.insertMatch(new Match().setDrive(late).setRide(ride).setPickupAddress("Pickup " + i)
                    .setPickupLocation(new com.symebex.model.trip.ride.GeoPoint().setLat(48.1).setLon(11.5))).execute();
        }

        ListActivity list = signInGina();
        // Both the two spinner items and the match list view must be in place before either is
        // read.
        await(() -> trips(list).getAdapter().getCount() == 2 && list.findViewById(android.R.id.list) != null);
        assertEquals(late.getId(), ((TripWrapper) trips(list).getAdapter().getItem(0)).getId());
        assertEquals(early.getId(), ((TripWrapper) trips(list).getAdapter().getItem(1)).getId());
        assertEquals(list.getString(R.string.your) + " " + list.getString(R.string.driveOffers), status(list));

        // laid out and drawn, both matches show
        ListView matches = list.findViewById(android.R.id.list);
        await(() -> matches.getAdapter().getCount() == 2);
        // Running the main looper for a second lets the list lay out and draw its rows. Without it
        // getChildCount can be zero even when the adapter holds two items.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, matches.getChildCount());
        // Clicks the second row with its adapter id, as a tap on that row would.
        matches.performItemClick(matches.getChildAt(1), 1, matches.getAdapter().getItemId(1));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Other activities may start before the detail. An intent without a component compares as
        // null, and the loop keeps pulling until one names DetailActivity.
        while (!DetailActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(list).getNextStartedActivity();
        }
        // Android pauses the list before it creates the detail
        lastController.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        await(() -> detail.getMatch() != null);
        // The row's item id is the match id, so the detail shows the tapped match.
        assertEquals(matches.getAdapter().getItemId(1), detail.getMatch().getId().longValue());
        // The detail puts the match's pickup address into the field's hint, not its text.
        assertEquals(detail.getMatch().getPickupAddress(), ((TextView) detail.findViewById(R.id.pickupAddress)).getHint().toString());
    }

    @Test
    public void anEmptyListAndAFailingServerShowTheirStatus() throws Exception {
        ListActivity list = signInGina();
        // With no trips the status invites the user to offer a drive, which also shows that the
        // first load has ended.
        await(() -> status(list).equals(list.getString(R.string.offerDriveByTappingPlus)));
        // With the server stopped, the reload that the historical menu item triggers must fail.
        server.stop();
        tapMenuItem(list, R.id.action_show_historical);
        // startsWith, because the error status may carry more text after the formatted message.
        await(() -> status(list).startsWith(list.getString(R.string.errorLoading, list.getString(R.string.driveOffersGenitive))));
    }

    @Test
    public void historicalTripsAndTheRiderModeReloadWithTheirQuery() throws Exception {
        RideShareEndpoint asGina = rideShare(gina);
        // A drive that started two days ago (86400 seconds per day) shows only among historical
        // trips, and the future ride shows only in rider mode, so the first list is empty.
        asGina.insertDrive(trip(new Drive(), now() - 86400 * 2)).execute();
        asGina.insertRide(trip(new Ride(), now() + 3600)).execute();
        ListActivity list = signInGina();
        await(() -> status(list).equals(list.getString(R.string.offerDriveByTappingPlus)));

        tapMenuItem(list, R.id.action_show_historical);
        // The first historical item must be a drive offer, not a ride request.
        await(() -> trips(list).getAdapter().getItem(0) != null && !((TripWrapper) trips(list).getAdapter().getItem(0)).isRequest());

        Switch mode = list.findViewById(R.id.userModeSwitch);
        // Switching the user mode reloads with the rider query, whose first item is the request
        // inserted above.
        mode.performClick();
        assertTrue(AppSession.getInstance().isDonationEnabled());
        await(() -> trips(list).getAdapter().getItem(0) != null && ((TripWrapper) trips(list).getAdapter().getItem(0)).isRequest());
    }

    @Test
    public void theListSurvivesAConfigurationChange() throws Exception {
        Drive drive = rideShare(gina).insertDrive(trip(new Drive(), now() + 3600)).execute();
        ListActivity list = signInGina();
        // the drawer's group spinner reports its first selection with a second load: let it end
        await(() -> list.findViewById(R.id.groupsSpinner) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The private refreshing flag is read by reflection so that the test goes on only once no
        // load is running.
        java.lang.reflect.Field refreshing = ListActivity.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        await(() -> {
            try {
                return !refreshing.getBoolean(list) && trips(list).getAdapter().getItem(0) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Bundle state = new Bundle();
        // The new controller exists before the old activity saves its state. Stopping the server
        // afterwards means the spinner's first item can only come from the bundle.
        ActivityController<ListActivity> restored = Robolectric.buildActivity(ListActivity.class);
        lastController.saveInstanceState(state);
        server.stop();
        // onCreate puts the saved trips back (the drawer's spinner reloads them from the server later)
        restored.create(state);
        Spinner spinner = restored.get().findViewById(R.id.drideSpinner);
        assertEquals(drive.getId(), ((TripWrapper) spinner.getAdapter().getItem(0)).getId());
    }
}
