/*
 * Runs the sign-in flows under Robolectric against the server that AppTest provides, then checks
 * what ListActivity shows or does afterwards. Most tests sign in with a Google ("gp") or Facebook
 * ("fb") account through signIn. They then inspect the drawer's name and rating, the group
 * spinner, sign-out and the drawer rows. Two tests stop the server first to reach failure paths.
 * rateGoogleUser writes rides and a rating through the ride-share endpoint and must run before
 * signIn so the drawer has something to show. Views filled asynchronously are polled with await
 * before any assertion reads them.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.api.client.http.HttpRequestInitializer;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.activity.ListActivity;
import com.symebex.activity.LoginActivity;
import com.symebex.model.Status;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {

    /** A rider who shared a lift with the Google user rates them 4. */
    private void rateGoogleUser() throws Exception {
        HttpRequestInitializer asRider = facebook("r1", "rider@example.org");
        register(asRider, "rider-phone", "Rick Rider");
        RideShareEndpoint rider = rideShare(asRider);
        // The id g-42 must equal the one signed in by googleSignIn…, so the rating recorded below
        // belongs to the user whose drawer is checked.
        HttpRequestInitializer asGina = asGoogleUser("g-42", "gina@example.org");
        RideShareEndpoint gina = rideShare(asGina);
        register(asGina, "old-phone", "Gina Google");
        Drive drive = gina.insertDrive(trip(new Drive(), 1)).execute();
        Ride ride = rider.insertRide(trip(new Ride(), 1)).execute();
        // The match joins the Google user's drive to the rider's ride; both trips are built with
        // the same trip(…, 1) argument.
        Match match = rider.insertMatch(new Match().setDrive(drive).setRide(ride)).execute();
        // The rider's update sets state RATER with a driver's rating of 4f, the single rating the
        // drawer test expects to see counted as "1)".
        rider.updateMatch(match.setState("RATER").setDriversRating(4f)).execute();
    }

    @Test
    public void googleSignInRegistersTheDeviceAndShowsTheRatingInTheDrawer() throws Exception {
        rateGoogleUser();
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        assertEquals("g-42", BaseSignInActivity.currentUser.getUserId());
        // The ratings count label is filled after sign-in; waiting for its text "1)" also keeps
        // the following name and rating checks from reading a half-filled drawer.
        await(() -> list.findViewById(R.id.ratingsTotalLabel2) != null
                && "1)".equals(((TextView) list.findViewById(R.id.ratingsTotalLabel2)).getText().toString()));
        assertEquals("Gina Google", ((TextView) list.findViewById(R.id.userNameText)).getText().toString());
        assertEquals(4f, ((RatingBar) list.findViewById(R.id.displayRatingBar)).getRating(), 0.01);
    }

    @Test
    public void facebookSignInFillsTheGroupSpinner() throws Exception {
        // One group, id 777 named Commuters, is handed in as the Facebook user's groups; the
        // spinner is expected to offer a Status labelled with that name.
        String groups = "[{\"id\":\"777\",\"name\":\"Commuters\",\"description\":\"d\",\"icon\":\"\"}]";
        ListActivity list = signIn("fb", facebookUser("f-7", "fred@example.org", "Fred Facebook", groups));
        assertEquals("fb", BaseSignInActivity.currentUser.getUserAccountProvider());
        await(() -> list.findViewById(R.id.groupsSpinner) != null && list.findViewById(R.id.groupsSpinner).getVisibility() == View.VISIBLE);
        Spinner spinner = list.findViewById(R.id.groupsSpinner);
        boolean found = false;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The |= keeps the flag once any adapter item matches, so the spinner's order and
            // other entries do not matter.
            found |= "Commuters".equals(((Status) spinner.getAdapter().getItem(i)).getLabel());
        }
        assertTrue(found);
    }

    @Test
    public void signOutForgetsTheAccountAndReturnsToTheLoginScreen() throws Exception {
        // The empty JSON array gives this user no groups.
        ListActivity list = signIn("fb", facebookUser("f-8", "fay@example.org", "Fay", "[]"));
        ListView drawer = list.findViewById(R.id.navigationDrawer);
        // performItemClick needs a row view, so the adapter builds one; row 6 is the entry this
        // test expects to sign out.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        assertNull(AppSession.getInstance().getAccountProvider());
        // Both the app session's provider and the Facebook token must be cleared, otherwise the
        // fresh launcher below would not ask for an account.
        assertNull(AccessToken.getCurrentAccessToken());
        // the next time the app comes to the front, it asks for an account again
        ListActivity again = org.robolectric.Robolectric.buildActivity(ListActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailingRegistrationShowsTheOutdatedVersionDialog() throws Exception {
        // With the server stopped before signIn, the device registration cannot reach it; the test
        // expects a dialog titled with R.string.systemNotice as the result.
        server.stop();
        signIn("gp", googleAccount("g-1", "g1@example.org", "G One"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.systemNotice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void trimmingMemoryDropsTheCachedRoutes() throws Exception {
        com.symebex.directions.DirectionsClient client = com.symebex.directions.DirectionsClient.getInstance();
        // The first call runs while the server is up, so the route is fetched and cached; 48.1 is
        // the start latitude from the request.
        assertEquals(48.1, client.getRoute("48.1,11.5", "48.2,11.6").getStartLocation().getLat(), 1e-9);
        server.stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // After the trim, the same request can no longer be answered from the cache and must go to
        // the stopped server, so an IOException proves the cached route was dropped.
        assertThrows(java.io.IOException.class, () -> client.getRoute("48.1,11.5", "48.2,11.6"));
    }

    @Test
    public void eachDrawerRowOpensWhatItNames() throws Exception {
        ListActivity list = signIn("fb", facebookUser("f-9", "flo@example.org", "Flo", "[]"));
        ListView drawer = list.findViewById(R.id.navigationDrawer);
        // opened and rows are parallel arrays: row 1 opens NewActivity, row 2
        // NearbyDridesActivity, row 4 PrefsActivity.
        String[] opened = {"com.symebex.activity.NewActivity", "com.symebex.activity.NearbyDridesActivity", "com.symebex.activity.PrefsActivity"};
        int[] rows = {1, 2, 4};
        for (int i = 0; i < rows.length; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(rows[i], null, drawer), rows[i], rows[i]);
            // getNextStartedActivityForResult takes each started intent off the queue, so every
            // pass reads the one started by its own click.
            assertEquals(opened[i], shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        // Row 5 opens a dialog rather than an activity; only the start of its title is checked.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(list.getString(R.string.hitchhiker)));
        // Row 0 is the drawer header; a newly built header view is used, and clicking its groups
        // text opens the closedGroups dialog.
        View header = drawer.getAdapter().getView(0, null, drawer);
        header.findViewById(R.id.groupsTextView).performClick();
        assertEquals(list.getString(R.string.closedGroups), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
