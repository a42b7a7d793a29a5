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
import com.google.firebase.messaging.RemoteMessage;
import com.symebex.activity.DetailActivity;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;
import com.symebex.stub.StubServerTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String type, long matchId, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("com.symebex.matchId", String.valueOf(matchId));
        data.put("com.symebex.msgType", type);
        data.put("com.symebex.msgText", text);
        data.put("com.symebex.msgSenderName", "Rick Rider");
        data.put("com.symebex.msgSenderUserMode", "RIDER");
        data.put("com.symebex.msgRecipientAccountProvider", "fb");
        data.put("com.symebex.msgRecipientAccountName", "driver@example.org");
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aChatMessageForAMatchNotOnScreenPostsANotificationOpeningTheDetail() {
        push("CHAT", 11, "hello");
        push("CHAT", 12, "hello again");
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("com.symebex.unreadMessages"));
    }

    @Test
    public void anAcceptanceSchedulesTheMeetingAlarmAndACancellationCancelsIt() {
        long pickup = now() + 7200;
        push("ACPT", 21, "Accepted {pt4a:" + pickup + "}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals((pickup - 600) * 1000L, alarm.triggerAtTime);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("RIDER", fired.getStringExtra("com.symebex.msgSenderUserMode"));
        new MeetingAlarmScheduler.MeetingAlarmReceiver().onReceive(app, fired);
        // the acceptance's own notification, then the meeting alarm's
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertEquals(LocationTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        push("ACPT", 22, "Accepted {pt4a:" + pickup + "}");
        push("CNCL", 22, "Cancelled");
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void theTrackerSendsThePositionAndBroadcastsTheMatesUntilNoIntervalComes() throws Exception {
        String androidId = "driver-phone";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        HttpRequestInitializer dora = StubServerTest.facebook("d1", "driver@example.org");
        HttpRequestInitializer rick = StubServerTest.facebook("r1", "rider@example.org");
        StubServerTest.register(dora, androidId, "Dora Driver");
        StubServerTest.register(rick, "rider-phone", "Rick Rider");
        Drive drive = StubServerTest.rideShare(dora).insertDrive(trip(new Drive(), now() + 600)).execute();
        Ride ride = StubServerTest.rideShare(rick).insertRide(trip(new Ride(), now() + 600)).execute();
        RideShareEndpoint asRick = StubServerTest.rideShare(rick);
        Match match = asRick.insertMatch(new Match().setDrive(drive).setRide(ride).setState("ACPT").setPickUpTime(now() + 600)).execute();
        asRick.updateLocation("rider-phone", match.getId()).setRiderLat(48.2).setRiderLon(11.5)
                .setRiderAccuracy(5f).setRiderBearing(90f).setRiderTime(now()).execute();

        NewTripTest.locateDevice(48.15, 11.5);
        AccessToken.setCurrentAccessToken(new AccessToken("token-d1", "d1"));
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE"));

        Intent start = new Intent(app, LocationTrackerService.class).putExtra("com.symebex.matchId", match.getId().toString())
                .putExtra("com.symebex.isRider", "false").putExtra("com.symebex.signedUserAccountProvider", "fb")
                .putExtra("com.symebex.signedUserAccountName", "driver@example.org");
        Robolectric.buildService(LocationTrackerService.class, start).create().startCommand(0, 1);
        Intent round = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new LocationTrackerService.LocationUpdateAlarmReceiver().onReceive(app, round);
        await(() -> broadcasts.size() == 1);
        assertEquals("48.2", broadcasts.get(0).getStringExtra("com.symebex.rideMateLocationLat"));
        Match stored = StubServerTest.rideShare(dora).getMatch(match.getId()).execute();
        assertEquals(48.15, stored.getDriverLocation().getLat(), 1e-9);
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertNotNull(next);

        asRick.updateMatch(StubServerTest.rideShare(rick).getMatch(match.getId()).execute().setState("IDLE")).execute();
        new LocationTrackerService.LocationUpdateAlarmReceiver().onReceive(app, shadowOf(next.operation).getSavedIntent());
        await(() -> broadcasts.size() == 2);
        assertNull(broadcasts.get(1).getStringExtra("com.symebex.rideMateLocationLat"));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
