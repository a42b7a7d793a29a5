/*
 * Robolectric tests of push messages and of the alarms and services they lead to.
 * riderProposedALift seeds a proposed match between a registered driver and the rider signed in on
 * this phone, and keeps the pickup time and the match in fields. doraSends changes the match as
 * the driver through the backend and sends her message; deliverPushes then takes what the test
 * server queued for this device's token and feeds it to the messaging service. alarms and
 * notifications read the shadowed system services that the tests check afterwards. The last test
 * drives the location tracker by firing its alarm receiver by hand.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.activity.DetailActivity;
import com.symebex.message.model.Message2;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpRequestInitializer dora = facebook("d1", "driver@example.org");
    /**
     * Pickup time in seconds, shared by the seeded match and the alarm check.
     */
    private int pickup;
    private Match match;

    /** Rick, a rider, proposed a lift to Dora's drive; he is signed in on this phone, which has registered for pushes. */
    private void riderProposedALift() throws Exception {
        register(dora, "driver-phone", "Dora Driver");
        RideShareEndpoint asRick = rideShare(asGoogleUser("g-7", "rick@example.org"));
        // Two hours ahead, well before which lies the meeting alarm ten minutes ahead of pickup.
        pickup = now() + 7200;
        Drive drive = rideShare(dora).insertDrive(trip(new Drive(), pickup)).execute();
        Ride ride = asRick.insertRide(trip(new Ride(), pickup)).execute();
        match = asRick.insertMatch(new Match().setDrive(drive).setRide(ride).setState("PROPR").setPickUpTime(pickup)).execute();
        AppSession.getInstance().setContext(app);
        // First configured user mode value.
        AppSession.getInstance().setUserMode(app.getResources().getStringArray(R.array.userModeValues)[0]);
        signIn("gp", googleAccount("g-7", "rick@example.org", "Rick Rider"));
        // the registration's answer brings the user's ratings
        await(() -> BaseSignInActivity.currentUser.getRatingsNumber() != null);
    }

    /** Dora answers through the backend as her app does: the match's new state, then her message to Rick. */
    private void doraSends(String state, String type, String text) throws Exception {
        RideShareEndpoint asDora = rideShare(dora);
        if (state != null) {
            // The match is fetched first, so the update carries the server's current fields with
            // only the state changed.
            asDora.updateMatch(asDora.getMatch(match.getId()).execute().setState(state)).execute();
        }
        // The recipient fields address the rider's Google account, so the server pushes to this
        // phone.
        messages(dora).sendMessage(new Message2().setMatchId(match.getId()).setType(type).setText(text)
                .setSenderName("Dora Driver").setSenderUserMode("DRIVER")
                .setRecipientAccountProvider("gp").setRecipientUserId("g-7").setRecipientAccountName("rick@example.org")).execute();
    }

    /** Hands what the server pushed to this phone to the app's service, as Play services would. */
    private void deliverPushes() {
        // Each step must queue exactly one push, which is wrapped as a RemoteMessage for the
        // service.
        List<Map<String, String>> pushes = server.takePushes(FirebaseInstanceId.getInstance().getToken());
        assertEquals(1, pushes.size());
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(pushes.get(0)));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theDriversAcceptanceSetsTheRidersMeetingAlarmAndHerCancellationRemovesIt() throws Exception {
        riderProposedALift();
        // The acceptance text begins with a token built from the pickup time.
        doraSends("ACPT", "ACPT", FormatUtils.buildToken("pt4a", String.valueOf(pickup)) + "Pickup at Start");
        deliverPushes();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm fires 600 seconds before pickup, in milliseconds; with pickup at now + 7200
        // that is now + 6600 seconds.
        assertEquals((pickup - 600) * 1000L, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("true", fired.getStringExtra("com.symebex.isRider"));
        // The alarm's message names ten minutes, matching those 600 seconds, and names the driver.
        assertEquals(app.getString(R.string.minutesToGetLiftedBy, 10, "Dora Driver"), fired.getStringExtra("com.symebex.msgText"));
        // not on screen: the acceptance is a notification that opens the match
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(match.getId().toString(), opened.getStringExtra("com.symebex.matchId"));

        // Firing the alarm by hand adds a second notification and starts the tracker.
        new MeetingAlarmScheduler.MeetingAlarmReceiver().onReceive(app, fired);
        assertEquals(2, notifications().size());
        assertEquals(LocationTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        doraSends("IDLE", "CNCL", "Cancelled");
        deliverPushes();
        // The cancellation push removes the scheduled meeting alarm.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aChatMessageFromTheRideMateIsShownLiveInTheOpenChatAndMarkedRead() throws Exception {
        riderProposedALift();
        // Opened with one unread message, the detail selects its chat tab.
        Intent intent = new Intent(app, DetailActivity.class).putExtra("com.symebex.matchId", match.getId().toString())
                .putExtra("com.symebex.unreadMessages", "1");
        // The list is paused first, as Android does before the detail starts.
        lastController.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        await(() -> detail.getMatch() != null && detail.isChatTabSelected());
        doraSends(null, "CHAT", "Where are you?");
        deliverPushes();
        await(() -> DetailTest.chatText(detail).contains("Where are you?"));
        // The server marks the message read because the open chat showed it.
        awaitIo(() -> "READ".equals(messages(dora).listMessages(match.getId()).execute().getItems().get(0).getState()));
        // No notification is posted, because the chat was on screen.
        assertEquals(0, notifications().size());
    }

    @Test
    public void theTrackerSendsThePositionAndBroadcastsTheMatesUntilNoIntervalComes() throws Exception {
        String androidId = "driver-phone";
        // The device id equals the driver's registration, so this phone tracks as the driver.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Local clients that shadow the field; both sign in through Facebook.
        HttpRequestInitializer dora = facebook("d1", "driver@example.org");
        HttpRequestInitializer rick = facebook("r1", "rider@example.org");
        register(dora, androidId, "Dora Driver");
        register(rick, "rider-phone", "Rick Rider");
        Drive drive = rideShare(dora).insertDrive(trip(new Drive(), now() + 600)).execute();
        Ride ride = rideShare(rick).insertRide(trip(new Ride(), now() + 600)).execute();
        RideShareEndpoint asRick = rideShare(rick);
        // An accepted match ten minutes ahead, which the tracker follows.
        Match match = asRick.insertMatch(new Match().setDrive(drive).setRide(ride).setState("ACPT").setPickUpTime(now() + 600)).execute();
        // The rider's last reported position, lat 48.2, is what the driver should receive.
        asRick.updateLocation("rider-phone", match.getId()).setRiderLat(48.2).setRiderLon(11.5)
                .setRiderAccuracy(5f).setRiderBearing(90f).setRiderTime(now()).execute();

        NewTripTest.locateDevice(48.15, 11.5);
        // Access token of the driver, whose account the start intent names.
        AccessToken.setCurrentAccessToken(new AccessToken("token-d1", "d1"));
        List<Intent> broadcasts = new ArrayList<>();
        // Collects every ride mate location broadcast sent inside the app.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE"));

        Intent start = new Intent(app, LocationTrackerService.class).putExtra("com.symebex.matchId", match.getId().toString())
                .putExtra("com.symebex.isRider", "false").putExtra("com.symebex.signedUserAccountProvider", "fb")
                .putExtra("com.symebex.signedUserAccountName", "driver@example.org");
        // Starting the service schedules its first round as an alarm. getNextScheduledAlarm also
        // removes that alarm from the shadow's list, so later calls see only alarms set
        // afterwards.
        Robolectric.buildService(LocationTrackerService.class, start).create().startCommand(0, 1);
        Intent round = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // Running a round sends this phone's position of 48.15 and broadcasts the rider's position
        // as a string.
        new LocationTrackerService.LocationUpdateAlarmReceiver().onReceive(app, round);
        await(() -> broadcasts.size() == 1);
        assertEquals("48.2", broadcasts.get(0).getStringExtra("com.symebex.rideMateLocationLat"));
        Match stored = rideShare(dora).getMatch(match.getId()).execute();
        assertEquals(48.15, stored.getDriverLocation().getLat(), 1e-9);
        // Each round schedules the next one.
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertNotNull(next);
        // a second match is tracked as well
        Match second = asRick.insertMatch(new Match().setDrive(rideShare(dora).insertDrive(trip(new Drive(), now() + 600)).execute())
                .setRide(rideShare(rick).insertRide(trip(new Ride(), now() + 600)).execute()).setState("ACPT").setPickUpTime(now() + 600)).execute();
        Robolectric.buildService(LocationTrackerService.class, new Intent(start).putExtra("com.symebex.matchId", second.getId().toString()))
                .create().startCommand(0, 2);
        // First round of the second service, kept to fire later.
        Intent secondRound = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();

        // Once the first match is IDLE, its next round broadcasts no position and schedules no
        // further alarm.
        asRick.updateMatch(rideShare(rick).getMatch(match.getId()).execute().setState("IDLE")).execute();
        new LocationTrackerService.LocationUpdateAlarmReceiver().onReceive(app, shadowOf(next.operation).getSavedIntent());
        await(() -> broadcasts.size() == 2);
        assertNull(broadcasts.get(1).getStringExtra("com.symebex.rideMateLocationLat"));
        assertNull(alarms().getNextScheduledAlarm());
        // the first match's end leaves the second its position
        new LocationTrackerService.LocationUpdateAlarmReceiver().onReceive(app, secondRound);
        // The second match's round still sends the driver's position and sets its own next alarm.
        await(() -> alarms().peekNextScheduledAlarm() != null);
        assertNotNull(rideShare(dora).getMatch(second.getId()).execute().getDriverLocation());
    }
}
