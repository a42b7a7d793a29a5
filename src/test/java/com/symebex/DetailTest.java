/*
 * Robolectric tests of DetailActivity, the screen for one match between a drive and a ride, plus
 * one test that reaches it from the launcher's navigation drawer. Each test first writes data
 * straight to the stub server through AppTest's endpoint helpers. A Facebook rider registers a
 * device, a Google driver inserts a drive, and the rider inserts a ride and usually a proposed
 * match. The driver is then signed in, and the detail screen opens with the match id in its intent
 * and waits until the submit button shows the expected label. Clicks on views drive the actions,
 * and the results are checked by polling the server for the match state and the last message type,
 * and by inspecting alarms, toasts, the chat and the map.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.google.api.client.http.HttpRequestInitializer;
import com.symebex.activity.DetailActivity;
import com.symebex.message.model.Message2;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DetailTest extends AppTest {
    /**
     * The rider's Facebook headers are fixed for the whole class; the user id r1 is the one the
     * rating tests look up.
     */
    private final HttpRequestInitializer rick = facebook("r1", "rider@example.org");
    /**
     * Set by proposedMatch or by the nearby test and read later for server queries; JUnit creates
     * a new instance per test, so these never carry over.
     */
    private RideShareEndpoint asRick;
    private RideShareEndpoint asGina;
    private Drive drive;
    private Ride ride;

    /** Gina (driver) offers a drive; Rick (rider) requests a ride on the same route and proposes a lift. */
    private Match proposedMatch(int pickupIn) throws Exception {
        // The rider's device and display name are registered before any trip is inserted.
        register(rick, "rider-phone", "Rick Rider");
        asRick = rideShare(rick);
        // The driver uses the same id and email that openAsGina signs in with, so the app user and
        // the drive's author are the same account.
        asGina = rideShare(asGoogleUser("g-42", "gina@example.org"));
        // pickupIn is seconds from now: 7200 puts the trip two hours ahead, and -3600 puts it one
        // hour in the past.
        drive = asGina.insertDrive(trip(new Drive(), now() + pickupIn)).execute();
        ride = asRick.insertRide(trip(new Ride(), now() + pickupIn)).execute();
        // The rider inserts the match in state PROPR, with the pickup at the trip's start and a
        // price of 10.0 per 100 km.
        return asRick.insertMatch(new Match().setDrive(drive).setRide(ride).setState("PROPR")
                .setPickUpTime(now() + pickupIn).setPickupAddress("Start").setDropAddress("End")
                .setPickupLocation(new GeoPoint().setLat(48.1).setLon(11.5)).setDropLocation(new GeoPoint().setLat(48.28).setLon(11.5))
                .setPickupLocationTimeZone("Europe/Berlin").setCurrency("EUR").setPricePer100Km(10.0)).execute();
    }

    private DetailActivity openAsGina(Match match, String label) {
        // Passes "0" unread messages, so the detail opens without preselecting the chat tab.
        return openAsGina(match, label, "0");
    }

    private DetailActivity openAsGina(Match match, String label, String unreadMessages) {
        // Sign-in comes first, so the detail screen opens as the signed-in driver.
        signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("com.symebex.matchId", match.getId().toString()).putExtra("com.symebex.unreadMessages", unreadMessages);
        // The launcher is paused so that only the detail screen is in the resumed state, as if it
        // were opened on top.
        lastController.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The match loads in the background, and startsWith allows labels that carry more text
        // after the expected word.
        await(() -> detail.getMatch() != null && ((Button) detail.findViewById(R.id.submit)).getText().toString().startsWith(label));
        return detail;
    }

    private String lastMessageType(Match match) throws Exception {
        List<Message2> all = messages(match);
        // getItems gives null when the server returns no items, and that case maps to null here;
        // otherwise the type of the last listed message is returned.
        return all == null ? null : all.get(all.size() - 1).getType();
    }

    private List<Message2> messages(Match match) throws Exception {
        // Messages are always listed as the rider, whichever side performed the action.
        return messages(rick).listMessages(match.getId()).execute().getItems();
    }

    @Test
    public void theDriverAcceptsAProposedLift() throws Exception {
        // Two hours ahead keeps the pickup in the future, so the screen offers Accept.
        Match match = proposedMatch(7200);
        DetailActivity detail = openAsGina(match, RuntimeEnvironment.getApplication().getString(R.string.accept));
        detail.findViewById(R.id.submit).performClick();
        // Both the stored state and a new message of type ACPT must appear; the message may arrive
        // after the state changes.
        awaitIo(() -> "ACPT".equals(asRick.getMatch(match.getId()).execute().getState()) && "ACPT".equals(lastMessageType(match)));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Accepting schedules an alarm in the shadow AlarmManager.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // once accepted, the same button cancels the lift and its alarm
        await(() -> ((Button) detail.findViewById(R.id.submit)).getText().toString().equals(detail.getString(R.string.cancel)));
        // The same submit button, now labelled Cancel, cancels the lift.
        detail.findViewById(R.id.submit).performClick();
        // Cancelling sets the match back to IDLE and sends a CNCL message.
        awaitIo(() -> "IDLE".equals(asRick.getMatch(match.getId()).execute().getState()) && "CNCL".equals(lastMessageType(match)));
        // The alarm scheduled on acceptance is gone after the cancel.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theDriverDeclinesAProposedLift() throws Exception {
        Match match = proposedMatch(7200);
        DetailActivity detail = openAsGina(match, RuntimeEnvironment.getApplication().getString(R.string.accept));
        // a price edited twice and then cleared gives the button its label back
        android.widget.EditText price = detail.findViewById(R.id.price);
        // Two successive edits check that the label follows each change, not only the first.
        price.setText("1");
        price.setText("12");
        // A non-empty price switches the button to Propose.
        assertTrue(((Button) detail.findViewById(R.id.submit)).getText().toString().startsWith(detail.getString(R.string.propose)));
        price.setText("");
        // Clearing the price restores the Accept label.
        assertTrue(((Button) detail.findViewById(R.id.submit)).getText().toString().startsWith(detail.getString(R.string.accept)));
        // The second button declines, which sets the match to IDLE and sends a DECL message.
        detail.findViewById(R.id.submit2).performClick();
        awaitIo(() -> "IDLE".equals(asRick.getMatch(match.getId()).execute().getState()) && "DECL".equals(lastMessageType(match)));
    }

    private void rate(DetailActivity detail, int stars) {
        // On a match whose pickup has passed, submit opens the rating dialog instead of sending
        // anything.
        detail.findViewById(R.id.submit).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // slid down to no star before the chosen rating
        ratingBar.setRating(1);
        // The rating passes through zero before the chosen value, so the dialog's handling of an
        // empty rating runs before the final one.
        ratingBar.setRating(0);
        ratingBar.setRating(stars);
        // The positive button submits the rating that is set at that moment.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void afterThePickupTheDriverRatesTheRider() throws Exception {
        // A pickup one hour ago makes the match rateable.
        Match match = proposedMatch(-3600);
        // The state is moved to ACPT on the server directly rather than through the UI.
        asRick.updateMatch(match.setState("ACPT")).execute();
        String rateLabel = RuntimeEnvironment.getApplication().getString(R.string.rate);
        DetailActivity detail = openAsGina(match, rateLabel);
        rate(detail, 4);
        UserEndpointAccess rated = new UserEndpointAccess(rick);
        // Waits until the rider's profile counts exactly one rating.
        awaitIo(() -> rated.ratingsOf("r1") == 1);
        // With a single rating of 4 stars, the stored rating equals 4.
        assertEquals(4f, rated.user("r1").getRating(), 1e-6);
        awaitIo(() -> "RATE".equals(lastMessageType(match)));
    }

    @Test
    public void ratingYourselfIsRefused() throws Exception {
        // Called for its side effects: it registers the rider, builds both endpoints and sets the
        // driver's drive.
        Match match = proposedMatch(-3600);
        // Gina answers her own request
        Ride own = asGina.insertRide(trip(new Ride(), now() - 3600)).execute();
        // The driver's own ride is matched to her own drive, accepted, with a pickup one hour ago.
        Match self = asGina.insertMatch(new Match().setDrive(drive).setRide(own).setState("ACPT").setPickUpTime(now() - 3600)).execute();
        DetailActivity detail = openAsGina(self, RuntimeEnvironment.getApplication().getString(R.string.rate));
        rate(detail, 5);
        // The refusal appears only as a toast, so the test waits for one.
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.youMayNotRateYourself), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The user endpoint, as the tests ask it for a profile. */
    static final class UserEndpointAccess {
        private final com.symebex.user.api.UserEndpoint endpoint;

        UserEndpointAccess(HttpRequestInitializer as) {
            com.symebex.user.api.UserEndpoint.UserEndpointBuilder builder = new com.symebex.user.api.UserEndpoint.UserEndpointBuilder(
                    new com.google.api.client.http.javanet.NetHttpTransport(), com.google.api.client.json.gson.GsonFactory.getDefaultInstance(), as);
            com.symebex.directions.ApiConfigurator.configure(builder);
            endpoint = builder.build();
        }

        com.symebex.profile.UserProfile user(String id) throws Exception {
            // Profiles are looked up under the provider key "fb", the one the rider signs in with.
            return endpoint.getUser("fb", id).execute();
        }

        int ratingsOf(String id) throws Exception {
            // The count is unboxed to int; a null count would throw NullPointerException, which
            // awaitIo turns into an AssertionError.
            return user(id).getRatingsNumber();
        }
    }

    @Test
    public void aDriverOffersALiftOnARequestFoundNearbyAndSeesItInHerList() throws Exception {
        // This test needs only a ride request and no match, so it skips proposedMatch.
        register(rick, "rider-phone", "Rick Rider");
        asRick = rideShare(rick);
        Ride request = asRick.insertRide(trip(new Ride(), now() + 7200)).execute();
        android.widget.ListView drawer = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google")).findViewById(R.id.navigationDrawer);
        // Taps the drawer's entry at position 2; the activity this starts for a result is kept as
        // nearby so its answer can be delivered later.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        Intent nearby = shadowOf(lastController.get()).getNextStartedActivityForResult().intent;
        // the nearby map opens the tapped request's detail
        lastController.pause();
        // The detail screen is opened by ride id, and the extra drideJustImported is set to
        // "false".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("com.symebex.drideId", request.getId().toString()).putExtra("com.symebex.drideJustImported", "false");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        String offer = detail.getString(R.string.offerRide);
        // Waits for the Offer label and for the button to become enabled, since it may show the
        // label before the match has loaded.
        await(() -> detail.getMatch() != null && offer.equals(((Button) detail.findViewById(R.id.submit)).getText().toString())
                && detail.findViewById(R.id.submit).isEnabled());
        detail.findViewById(R.id.submit).performClick();
        // Waits until the server lists any match for the request.
        awaitIo(() -> asRick.listMatches().setRideId(request.getId()).execute().getItems() != null);
        // setFetchDrive(true) makes the returned match include the drive, so its author can be
        // checked.
        Match offered = asRick.listMatches().setRideId(request.getId()).setFetchDrive(true).execute().getItems().get(0);
        assertEquals("g-42", offered.getDrive().getAuthorUserId());
        // The rider is notified with a NOTIF message.
        awaitIo(() -> "NOTIF".equals(lastMessageType(offered)));

        // back on the list, which the nearby map asks to reload: the new drive shows with its start time
        lastController.resume();
        // Delivers the map's answer with refreshList set, which makes the launcher reload its
        // list.
        shadowOf(lastController.get()).receiveResult(nearby, android.app.Activity.RESULT_OK, new Intent().putExtra("com.symebex.refreshList", true));
        android.widget.Spinner trips = lastController.get().findViewById(R.id.drideSpinner);
        // Waits for both the first item and the rendered selection, because the reload is
        // asynchronous.
        await(() -> trips.getAdapter().getItem(0) != null && trips.getSelectedView() != null);
        // The first spinner entry is the drive that the offer created.
        assertEquals(offered.getDrive().getId(), ((com.symebex.model.TripWrapper) trips.getAdapter().getItem(0)).getId());
        assertTrue(((android.widget.TextView) trips.getSelectedView().findViewById(R.id.startTimeText)).getText().length() > 0);
    }

    /**
     * Joins the text of every chat line, one per line; each child is cast to TextView, so any
     * other view type throws ClassCastException.
     */
    static String chatText(DetailActivity detail) {
        android.widget.LinearLayout lines = detail.findViewById(R.id.messageContainer);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) {
            text.append(((android.widget.TextView) lines.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void aChatMessageIsSentAndShown() throws Exception {
        Match match = proposedMatch(7200);
        // opened with unread messages, the detail shows the chat
        DetailActivity detail = openAsGina(match, RuntimeEnvironment.getApplication().getString(R.string.accept), "1");
        // Opening with "1" unread message selects the chat tab.
        assertTrue(detail.isChatTabSelected());
        ((android.widget.EditText) detail.findViewById(R.id.messageInput)).setText("On my way");
        detail.findViewById(R.id.sendButton).performClick();
        awaitIo(() -> "CHAT".equals(lastMessageType(match)));
        // messages is called twice, so this makes two separate requests to the server.
        assertEquals("On my way", messages(match).get(messages(match).size() - 1).getText());
        assertTrue(chatText(detail).contains("On my way"));
    }

    @Test
    public void aPickupTimeInThePastOrOutsideTheRidersToleranceIsFlagged() throws Exception {
        Match match = proposedMatch(7200);
        DetailActivity detail = openAsGina(match, RuntimeEnvironment.getApplication().getString(R.string.accept));
        // A pickup a minute in the past gives the pickupTimeHasPassed toast.
        detail.checkPickupTime(now() - 60);
        assertEquals(detail.getString(R.string.pickupTimeHasPassed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the ride starts in two hours, give or take its half hour and three hours of padding
        detail.checkPickupTime(now() + 86400);
        // Asked a day ahead, the time is out of the rider's tolerance: the window ends at
        // now+9000, plus three hours is now+19800, well below now+86400.
        assertEquals(detail.getString(R.string.pickupTimeIsOutOfRidersTolerance), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Resetting the toasts lets the next assertion tell that the valid time produced no toast.
        org.robolectric.shadows.ShadowToast.reset();
        detail.checkPickupTime(now() + 7200);
        // A pickup at the ride's own start is inside the tolerance, so no toast appears.
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapShowsBothRoutesAndTheRideMatesBroadcastPosition() throws Exception {
        Match match = proposedMatch(7200);
        DetailActivity detail = openAsGina(match, RuntimeEnvironment.getApplication().getString(R.string.accept));
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.detailPager)).setCurrentItem(2);
        // A one-element array lets the map callback's lambda store the map it receives.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        await(() -> detail.getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer) != null);
        ((com.google.android.gms.maps.SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragmentMapContainer))
                .getMapAsync(m -> map[0] = m);
        // At least two polylines means both routes, the drive's and the ride's, are drawn.
        await(() -> map[0] != null && map[0].getPolylines().size() >= 2);
        // The marker count is taken before the broadcast, so the assertion checks only what the
        // broadcast added.
        int markers = map[0].getMarkers().size();
        // Every value, including the coordinates and the time, is sent as a string extra.
        Intent position = new Intent("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE")
                .putExtra("com.symebex.rideMateLocationLat", "48.2").putExtra("com.symebex.rideMateLocationLon", "11.5")
                .putExtra("com.symebex.rideMateLocationAccuracy", "8").putExtra("com.symebex.rideMateLocationBearing", "0")
                .putExtra("com.symebex.rideMateLocationTime", String.valueOf(now())).putExtra("com.symebex.rideMateIsRider", "true");
        // A local broadcast reaches only receivers registered in this app process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(position);
        // The position adds exactly one circle and, checked next, two markers.
        await(() -> map[0].getCircles().size() == 1);
        assertEquals(markers + 2, map[0].getMarkers().size());
    }
}
