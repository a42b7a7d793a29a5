package com.symebex.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.symebex.deviceinfo.DeviceInfoEndpoint;
import com.symebex.deviceinfo.model.DeviceInfo;
import com.symebex.directions.ApiConfigurator;
import com.symebex.message.api.MessageEndpoint;
import com.symebex.message.model.Message2;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.MatchCounters;
import com.symebex.model.trip.ride.Polyline;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.Route;
import com.symebex.profile.UserProfile;
import com.symebex.user.api.UserEndpoint;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backend's rules, driven through the app's own endpoint classes. */
public class StubServerTest {
    private StubServer server;
    private RideShareEndpoint driver;
    private RideShareEndpoint rider;
    private final int now = (int) (System.currentTimeMillis() / 1000L);

    public static HttpRequestInitializer facebook(String userId, String accountName) {
        return request -> {
            request.getHeaders().set("account-provider", "fb");
            request.getHeaders().set("user-id", userId);
            request.getHeaders().set("user-account-name", accountName);
        };
    }

    public static RideShareEndpoint rideShare(HttpRequestInitializer as) {
        RideShareEndpoint.Builder builder = new RideShareEndpoint.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        ApiConfigurator.configure(builder);
        return builder.setApplicationName("com.symebex").build();
    }

    static MessageEndpoint messages(HttpRequestInitializer as) {
        MessageEndpoint.MessageEndpointBuilder builder = new MessageEndpoint.MessageEndpointBuilder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        ApiConfigurator.configure(builder);
        return builder.build();
    }

    public static DeviceInfo register(HttpRequestInitializer as, String androidId, String name) throws Exception {
        DeviceInfoEndpoint.Builder builder = new DeviceInfoEndpoint.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        ApiConfigurator.configure(builder);
        com.symebex.deviceinfo.model.UserProfile owner = new com.symebex.deviceinfo.model.UserProfile().setDisplayName(name);
        return builder.build().registerDeviceInfo(new DeviceInfo().setAndroidId(androidId).setOwner(owner)).execute();
    }

    /** A route from 38.5,-120.2 to 40.7,-120.95. */
    public static Route route() {
        return new Route().setPolyline(new Polyline().setValue("_p~iF~ps|U_ulLnnqC")).setDuration(3600)
                .setStartLocation(new GeoPoint().setLat(38.5).setLon(-120.2))
                .setEndLocation(new GeoPoint().setLat(40.7).setLon(-120.95));
    }

    Drive drive(int start, String group) {
        return new Drive().setStartTimeMin(start).setStartTimeMax(start + 600).setGroupId(group).setRoute(route());
    }

    @Before
    public void start() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("symebex.apiRootUrl", server.getApiRootUrl());
        register(facebook("d1", "driver@example.org"), "driver-phone", "Dora Driver");
        register(facebook("r1", "rider@example.org"), "rider-phone", "Rick Rider");
        driver = rideShare(facebook("d1", "driver@example.org"));
        rider = rideShare(facebook("r1", "rider@example.org"));
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("symebex.apiRootUrl");
    }

    @Test
    public void aRegisteredDeviceStoresItsOwnersProfile() throws Exception {
        DeviceInfo device = register(facebook("u9", "u9@example.org"), "phone-9", "Una");
        assertEquals("u9", device.getOwner().get("userId"));
        UserEndpoint.UserEndpointBuilder builder = new UserEndpoint.UserEndpointBuilder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), facebook("r1", "rider@example.org"));
        ApiConfigurator.configure(builder);
        UserProfile user = builder.build().getUser("fb", "u9").execute();
        assertEquals("Una", user.getDisplayName());
        assertEquals("u9@example.org", user.getUserAccountName());
        assertEquals(Integer.valueOf(0), user.getRatingsNumber());
    }

    @Test
    public void tripsAreStoredForTheirAuthorAndListedByGroupAndTime() throws Exception {
        Drive stored = driver.insertDrive(drive(now + 3600, "g1")).execute();
        assertNotNull(stored.getId());
        assertEquals("d1", stored.getAuthorUserId());
        assertEquals("Dora Driver", stored.getAuthorName());
        assertEquals(Integer.valueOf(now + 3600 + 600 + 3600), stored.getEndTimeMax());
        driver.insertDrive(drive(now - 86400, "g1")).execute();
        driver.insertDrive(drive(now + 7200, "g2")).execute();

        assertEquals(1, driver.listDrives("d1").setGroupId("g1").execute().getItems().size());
        assertEquals(2, driver.listDrives("d1").setGroupId("g1").setShowHistorical(true).execute().getItems().size());
        assertNull(driver.listDrives("r1").execute().getItems());
        assertEquals(stored.getId(), rider.getDrive(stored.getId()).execute().getId());
    }

    @Test
    public void nearbyTripsAreThoseWhoseRoutePassesWithinTheRadius() throws Exception {
        Long near = driver.insertDrive(drive(now + 3600, "g1")).execute().getId();
        driver.insertDrive(drive(now + 3600, "g2")).execute();
        List<Drive> found = rider.listNearbyDrives(39.6, -120.575, 5000).setGroupId("g1").execute().getItems();
        assertEquals(1, found.size());
        assertEquals(near, found.get(0).getId());
        assertNull(rider.listNearbyDrives(39.6, -119.0, 5000).setGroupId("g1").execute().getItems());
    }

    private Match match() throws Exception {
        Drive drive = driver.insertDrive(drive(now + 3600, "g1")).execute();
        Ride ride = rider.insertRide(new Ride().setStartTimeMin(now + 3600).setStartTimeMax(now + 4200).setRoute(route())).execute();
        return rider.insertMatch(new Match().setDrive(drive).setRide(ride).setPickUpTime(now + 3600)).execute();
    }

    @Test
    public void aTripWithAnAcceptedMatchCannotBeChangedOrRemoved() throws Exception {
        Match match = match();
        Drive drive = driver.getDrive(match.getDrive().getId()).execute();
        assertEquals(Integer.valueOf(0), driver.updateDrive(drive.setPrice(5.0)).execute().getAcceptedMatchesCntr());
        assertEquals(Double.valueOf(5.0), driver.getDrive(drive.getId()).execute().getPrice());

        driver.updateMatch(match.setState("ACPT")).execute();
        MatchCounters counters = driver.updateDrive(drive.setPrice(9.0)).execute();
        assertEquals(Integer.valueOf(1), counters.getAcceptedMatchesCntr());
        assertEquals(Integer.valueOf(1), driver.removeDrive(drive.getId()).execute().getAcceptedMatchesCntr());
        assertEquals(Double.valueOf(5.0), driver.getDrive(drive.getId()).execute().getPrice());

        driver.updateMatch(match.setState("IDLE")).execute();
        driver.removeDrive(drive.getId()).execute();
        try {
            driver.getDrive(drive.getId()).execute();
            fail();
        } catch (GoogleJsonResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        try {
            rider.removeRide(match.getRide().getId() + 1000).execute();
            fail();
        } catch (GoogleJsonResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void matchesAreListedPerTripWithTheOtherSideAndUnreadCounts() throws Exception {
        Match match = match();
        Message2 hello = new Message2().setMatchId(match.getId()).setText("hello").setType("CHAT").setRecipientUserId("d1");
        messages(facebook("r1", "rider@example.org")).sendMessage(hello).execute();

        List<Match> matches = driver.listMatches().setDriveId(match.getDrive().getId()).setFetchRide(true).execute().getItems();
        assertEquals(1, matches.size());
        assertEquals("r1", matches.get(0).getRide().getAuthorUserId());
        assertNull(matches.get(0).getDrive().getAuthorUserId());
        assertEquals(Integer.valueOf(1), matches.get(0).getUnreadMessagesByRecipient());
        assertEquals(Integer.valueOf(0), rider.listMatches().setRideId(match.getRide().getId()).execute().getItems().get(0).getUnreadMessagesByRecipient());
    }

    @Test
    public void aRatingUpdatesTheRatedUsersAverage() throws Exception {
        Match match = match();
        rider.updateMatch(match.setState("RATER").setDriversRating(4f)).execute();
        Match second = match();
        rider.updateMatch(second.setState("RATER").setDriversRating(2f)).execute();
        // a rating given once is not counted again
        rider.updateMatch(second.setDriversRating(2f)).execute();
        UserEndpoint.UserEndpointBuilder builder = new UserEndpoint.UserEndpointBuilder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), facebook("r1", "rider@example.org"));
        ApiConfigurator.configure(builder);
        UserProfile rated = builder.build().getUser("fb", "d1").execute();
        assertEquals(3f, rated.getRating(), 1e-6);
        assertEquals(Integer.valueOf(2), rated.getRatingsNumber());
    }

    @Test
    public void messagesAreStoredUnreadAndMarkedReadByTheirRecipient() throws Exception {
        Match match = match();
        MessageEndpoint fromRider = messages(facebook("r1", "rider@example.org"));
        MessageEndpoint fromDriver = messages(facebook("d1", "driver@example.org"));
        for (String text : new String[] {"one", "two", "three"}) {
            fromRider.sendMessage(new Message2().setMatchId(match.getId()).setText(text).setRecipientUserId("d1")).execute();
        }
        List<Message2> last = fromDriver.listMessages(match.getId()).setLimit(2).execute().getItems();
        assertEquals(2, last.size());
        assertEquals("three", last.get(1).getText());
        assertEquals("UNREAD", last.get(1).getState());
        assertEquals("r1", last.get(1).get("senderUserId"));

        try {
            fromRider.updateMessage(last.get(1).setState("READ")).execute();
            fail();
        } catch (GoogleJsonResponseException e) {
            assertEquals(403, e.getStatusCode());
        }
        fromDriver.updateMessage(last.get(1).setState("READ")).execute();
        assertEquals("READ", fromDriver.getMessage(last.get(1).getId()).execute().getState());
        assertEquals(Integer.valueOf(2), driver.getMatch(match.getId()).execute().getUnreadMessagesByRecipient());
    }

    @Test
    public void locationUpdatesExchangePositionsWhileTheLiftIsAccepted() throws Exception {
        Match match = match();
        driver.updateMatch(match.setState("ACPT")).execute();
        rider.updateLocation("rider-phone", match.getId()).setRiderLat(39.0).setRiderLon(-120.4).setRiderAccuracy(5f).execute();
        Match seen = driver.updateLocation("driver-phone", match.getId()).setDriverLat(38.6).setDriverLon(-120.3).execute();
        assertEquals(Double.valueOf(39.0), seen.getRiderLocation().getLat());
        assertEquals(Double.valueOf(38.6), seen.getDriverLocation().getLat());
        assertEquals(Integer.valueOf(StubServer.LOCATION_UPDATE_INTERVAL), seen.getNextLocationUpdateIn());

        // a device the user registered before another one gets no answer
        register(facebook("d1", "driver@example.org"), "driver-tablet", "Dora Driver");
        assertNull(driver.updateLocation("driver-phone", match.getId()).setDriverLat(38.7).setDriverLon(-120.3).execute());

        driver.updateMatch(match.setState("IDLE")).execute();
        assertNull(driver.updateLocation("driver-tablet", match.getId()).setDriverLat(38.7).setDriverLon(-120.3).execute().getNextLocationUpdateIn());
    }
}
