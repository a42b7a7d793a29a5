/*
 * Robolectric tests of the new trip form and its round trip through the test server. openNewTrip
 * taps the list's new button, keeps the started intent in request and builds the form from that
 * intent, so a test can later hand the form's result back to the list. place builds the geocoder
 * results that the address fields accept, and locateDevice fakes a permitted GPS fix; the nearby
 * and preferences tests use both as well. The tests save a complete drive, geocode the device
 * location, walk the form's validation messages in order, check the start day picker late in the
 * day, and edit and delete a stored drive.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.symebex.activity.ListActivity;
import com.symebex.activity.NewActivity;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.widget.AddressTextView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NewTripTest extends AppTest {

    /**
     * The feature name and the first address line both carry the name, and the country code is DE,
     * so Marienplatz reads as "Marienplatz, DE" in the share text.
     */
    static Address place(String name, double lat, double lon) {
        Address address = new Address(Locale.GERMANY);
        address.setFeatureName(name);
        address.setAddressLine(0, name);
        address.setCountryCode("DE");
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /**
     * The intent the list started the form with; receiveResult needs it to route the form's result
     * back to the list.
     */
    private Intent request;

    private NewActivity openNewTrip(ListActivity list) {
        list.findViewById(R.id.newButton).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        request = intent;
        NewActivity form = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        await(() -> form.getDetailsFragment() != null && form.findViewById(R.id.startAddress) != null);
        return form;
    }

    @Test
    public void aCompleteFormSavesTheDriveOnTheServerAndTheListSharesIt() throws Exception {
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        // Waiting for any status text means the list's first load has ended before the new button
        // is tapped.
        await(() -> ((android.widget.TextView) list.findViewById(R.id.drideStatus)).getText().length() > 0);
        NewActivity form = openNewTrip(list);
        ((AddressTextView) form.findViewById(R.id.startAddress)).setAddress(place("Marienplatz", 48.137, 11.575));
        ((AddressTextView) form.findViewById(R.id.endAddress)).setAddress(place("Freising", 48.40, 11.74));
        // Saving needs a route between the two addresses, and the form computes it only after both
        // are set.
        await(() -> form.getDetailsFragment().getRoute() != null);
        ((EditText) form.findViewById(R.id.price)).setText("7.5");
        ((EditText) form.findViewById(R.id.comment)).setText("Two seats left");
        form.findViewById(R.id.save).performClick();
        await(() -> form.isFinishing());

        RideShareEndpoint asGina = rideShare(asGoogleUser("g-42", "gina@example.org"));
        // Drives of user g-42 in group "0"; the form must have stored exactly one.
        List<Drive> drives = asGina.listDrives("g-42").setGroupId("0").execute().getItems();
        assertEquals(1, drives.size());
        Drive saved = drives.get(0);
        assertEquals(Double.valueOf(7.5), saved.getPrice());
        assertEquals("Two seats left", saved.getComment());
        assertEquals(48.137, saved.getRoute().getStartLocation().getLat(), 1e-6);
        // The two places are about 32 km apart in a straight line, so a distance above 30000 shows
        // a real route measured in metres.
        assertTrue(saved.getRoute().getDistance() > 30000);

        // Handing the form's result to the list makes the list offer to share the new drive.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Once the share dialog holds a link that names the saved drive, its quote is checked; the
        // price of 7.5 appears there rounded to 8.
        await(() -> sharedLinkNames(saved.getId()));
        assertEquals("Offering a rideshare from Marienplatz, DE to Freising, DE today. Requested contribution: 8 USD. Who rides along?",
                ((ShareLinkContent) ShareDialog.lastShown).getQuote());
    }

    /** What the share dialog was last asked to show names the trip. */
    private static boolean sharedLinkNames(Long id) {
        // The link, not just the text, must carry the drive's id as a driveId parameter.
        return ShareDialog.lastShown instanceof ShareLinkContent
                && ((ShareLinkContent) ShareDialog.lastShown).getContentUrl().toString().contains("driveId=" + id);
    }

    /** The device is at lat/lon, and the app may know it. */
    static void locateDevice(double lat, double lon) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Both the fine and the coarse location permissions are granted, so the app may read the
        // fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void theLocalizeButtonFillsTheStartWithTheGeocodedDeviceLocation() throws Exception {
        locateDevice(48.137, 11.575);
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        NewActivity form = openNewTrip(list);
        AddressTextView start = form.findViewById(R.id.startAddress);
        // The field's private geocoder is fetched by reflection so that its shadow can be told
        // what to return.
        java.lang.reflect.Field geocoder = AddressTextView.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        // Any reverse lookup now yields Marienplatz. The second child of the start field's parent,
        // the localize button, is then tapped.
        shadowOf((Geocoder) geocoder.get(start)).setFromLocation(java.util.Arrays.asList(place("Marienplatz", 48.1371, 11.5754)));
        ((android.view.ViewGroup) start.getParent()).getChildAt(1).performClick();
        await(() -> start.getText().toString().contains("Marienplatz"));
        // The geocoded place lies at 48.1371, but with a tolerance of 1e-9 the stored latitude
        // must be the device's 48.137, not the geocoder's.
        assertEquals(48.137, start.getAddress().getLatitude(), 1e-9);
    }

    @Test
    public void eachInvalidFormStaysOpenWithItsMessage() throws Exception {
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        NewActivity form = openNewTrip(list);
        // An empty form must fail on the start address first.
        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.invalidStartAddresses), ShadowToast.getTextOfLatestToast());

        AddressTextView start = form.findViewById(R.id.startAddress);
        AddressTextView end = form.findViewById(R.id.endAddress);
        start.setAddress(place("Marienplatz", 48.137, 11.575));
        // Start and end at the same place make the form report no connection between the
        // addresses.
        end.setAddress(place("Marienplatz", 48.137, 11.575));
        await(() -> form.getDetailsFragment().getRoute() != null);
        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.noConnectionBetweenAddresses), ShadowToast.getTextOfLatestToast());

        end.setAddress(place("Freising", 48.40, 11.74));
        // distance > 0 waits for the new route to Freising rather than the stale one between
        // identical addresses.
        await(() -> form.getDetailsFragment().getRoute() != null && form.getDetailsFragment().getRoute().getDistance() > 0);
        // A start an hour in the past (3600 seconds) is rejected even with a valid route.
        form.getDetailsFragment().setStartTime(now() - 3600);
        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.startTimeHasPassed), ShadowToast.getTextOfLatestToast());

        form.getDetailsFragment().setStartTime(now() + 3600);
        // Tapping the repeat label turns repeating on without an end date, which is the last check
        // here.
        form.findViewById(R.id.repeatRideLabel).performClick();
        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.missingRepeatUntilTime), ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void lateAtNightTheStartTimePickerBeginsTomorrowAndGivesTheDayItShows() {
        // a zone where it is now 23:57
        int utcMinute = (int) (System.currentTimeMillis() / 60000L % 1440);
        // Picks a GMT offset that makes the local clock read 23:57. At 10:00 UTC, utcMinute is 600
        // and the offset is (1437 - 600) mod 1440 = 837, which gives GMT+13:57. Adding 1440 before
        // the second modulo keeps the result non-negative.
        int offset = ((23 * 60 + 57 - utcMinute) % 1440 + 1440) % 1440;
        String zone = String.format(Locale.US, "GMT+%02d:%02d", offset / 60, offset % 60);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.symebex.widget.DayTimePicker picker = new com.symebex.widget.DayTimePicker(zone, activity);
        android.widget.NumberPicker day = picker.findViewById(R.id.day);
        // The shown day is found by subtracting the picker's minimum from its value. It must be
        // tomorrow, since today has only minutes left.
        assertEquals(activity.getString(R.string.tomorrow), day.getDisplayedValues()[day.getValue() - day.getMinValue()]);
        assertTrue(picker.getSelectedTime(zone) > now());
    }

    private Drive storedDrive(RideShareEndpoint asGina) throws Exception {
        // First of the user's stored drives; the edit test stores only one.
        return asGina.listDrives("g-42").setGroupId("0").execute().getItems().get(0);
    }

    @Test
    public void editingAndDeletingChangeTheStoredDriveUnlessALiftIsAccepted() throws Exception {
        RideShareEndpoint asGina = rideShare(asGoogleUser("g-42", "gina@example.org"));
        Drive drive = asGina.insertDrive(trip(new Drive(), now() + 3600)).execute();
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        // An id extra makes the form edit that drive instead of creating a new one.
        Intent edit = new Intent(list, NewActivity.class).putExtra("com.symebex.drideId", drive.getId());
        NewActivity form = Robolectric.buildActivity(NewActivity.class, edit).setup().get();
        // The end address and the route arrive after the stored drive loads, and saving needs
        // both.
        await(() -> ((AddressTextView) form.findViewById(R.id.endAddress)).getAddress() != null && form.getDetailsFragment().getRoute() != null);
        ((EditText) form.findViewById(R.id.price)).setText("9");
        form.findViewById(R.id.save).performClick();
        await(form::isFinishing);
        assertEquals(Double.valueOf(9), storedDrive(asGina).getPrice());

        com.google.api.client.http.HttpRequestInitializer rick = facebook("r1", "rider@example.org");
        com.symebex.model.trip.ride.Ride ride = rideShare(rick).insertRide(trip(new com.symebex.model.trip.ride.Ride(), now() + 3600)).execute();
        // An accepted match on the drive locks it against both edits and deletion.
        com.symebex.model.trip.ride.Match match = rideShare(rick).insertMatch(
                new com.symebex.model.trip.ride.Match().setDrive(drive).setRide(ride).setState("ACPT")).execute();
        NewActivity refused = Robolectric.buildActivity(NewActivity.class, edit).setup().get();
        await(() -> refused.getDetailsFragment().getRoute() != null);
        refused.findViewById(R.id.save).performClick();
        // The update is refused with a message that names a drive offer.
        await(() -> refused.getString(R.string.errorUpdatingDrideAccepted1, refused.getString(R.string.driveOffer)).equals(ShadowToast.getTextOfLatestToast()));
        // The cancel menu item asks for confirmation, and its positive button sends the delete.
        tapMenuItem(refused, R.id.action_cancel);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> refused.getString(R.string.errorDeletingDrideAccepted1, refused.getString(R.string.driveOffer)).equals(ShadowToast.getTextOfLatestToast()));

        // Setting the match back to IDLE lifts the lock, so the same delete now goes through.
        rideShare(rick).updateMatch(match.setState("IDLE")).execute();
        tapMenuItem(refused, R.id.action_cancel);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(refused::isFinishing);
        // With no drives left, the server's list carries no items at all, so the result is null
        // rather than empty.
        assertNull(asGina.listDrives("g-42").setGroupId("0").execute().getItems());
    }
}
