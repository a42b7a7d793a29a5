package com.symebex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.symebex.activity.DetailActivity;

public class MeetingAlarmScheduler {

	/**
	 * Shifted by one with the role in the low bit, e.g. match 5 gives 10 for the rider and 11 for
	 * the driver. The receiver and cancelMeetingAlarm must use the same value.
	 */
	private static int notificationId (long matchId, boolean isRider) {
		return (Long.valueOf(matchId).hashCode() << 1) + (isRider ? 0 : 1); 
	}

	/**
	 * Shifted by two, e.g. match 5 gives 20 for the rider and 21 for the driver. Scheduling and
	 * cancelling must build the same code.
	 */
	private static int pendingIntentRequestCode (long matchId, boolean isRider) {
		return (Long.valueOf(matchId).hashCode() << 2) + (isRider ? 0 : 1); 
	}

	/**
	 * Posts the meeting notification, then starts LocationTrackerService with the match, role and
	 * sign-in extras copied as strings.
	 */
	public static class MeetingAlarmReceiver extends BroadcastReceiver {
		// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			String notificationText = intent.getExtras().getString("com.symebex.msgText");
			String notificationTitle = intent.getExtras().getString("com.symebex.msgSenderName");
			long matchId = Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
			boolean isRider = Boolean.valueOf(intent.getExtras().getString("com.symebex.isRider"));

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
			        .setContentTitle(notificationTitle)
			        .setContentText(notificationText)
			        .setColor(context.getResources().getColor(R.color.hitchhiker_notification_yellow))
			        .setSmallIcon(R.drawable.ic_stat_hitchhiker)
			        .setSound(notification)
			        .setAutoCancel(true)
					.setDefaults(6);


			Intent resultIntent = new Intent(context, DetailActivity.class);
			resultIntent.putExtras(intent);

			// The stack builder object will contain an artificial back stack for
			// the started Activity. This ensures that navigating backward from
			// the Activity leads out of your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(DetailActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);

			// Make each match get one meeting alarm
			int notificationId = notificationId(matchId, isRider);
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			// Gets an instance of the NotificationManager service
			NotificationManager gcmNM =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			gcmNM.notify(notificationId, mBuilder.build());
			/*
			 * Start the recurring location update service for this match.
			 */
		    Intent gpsTrackerIntent = new Intent(context,
		    		LocationTrackerService.class);
		    gpsTrackerIntent.putExtra("com.symebex.matchId",
		    		intent.getExtras().getString("com.symebex.matchId"));
		    gpsTrackerIntent.putExtra("com.symebex.isRider",
		    		intent.getExtras().getString("com.symebex.isRider"));
		    gpsTrackerIntent.putExtra("com.symebex.signedUserAccountProvider",
    		intent.getExtras().getString("com.symebex.signedUserAccountProvider"));
		    gpsTrackerIntent.putExtra("com.symebex.signedUserAccountName",
    		intent.getExtras().getString("com.symebex.signedUserAccountName"));
		    gpsTrackerIntent.putExtra("com.symebex.signedUserIdToken",
    		intent.getExtras().getString("com.symebex.signedUserIdToken"));
		    context.startService(gpsTrackerIntent);
		}
	}

	/**
	 * Rebuilds the pending intent with the same code and flag to cancel the alarm, then removes
	 * its notification. Each block swallows its own NullPointerException so location tracking is
	 * still stopped.
	 */
	public static void cancelMeetingAlarm(Context context, long matchId, boolean isRider) {
		try {
		    Intent ti = new Intent(context, MeetingAlarmReceiver.class);
		    PendingIntent pi = PendingIntent.getBroadcast(context,
				    pendingIntentRequestCode(matchId, isRider),
		    		ti,
		    		PendingIntent.FLAG_ONE_SHOT);
		    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    pi.cancel();
		    am.cancel(pi);
		    int notificationId = notificationId(matchId, isRider);
			NotificationManager gcmNM =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			gcmNM.cancel(notificationId);
		} catch (NullPointerException e){
		}
		try {
			// Also stop the recurring location update service
			LocationTrackerService.cancelLocationAlarm(matchId, isRider);
			context.stopService(new Intent(context, LocationTrackerService.class));
		} catch (NullPointerException e){
		}
	}

	/**
	 * secondsToLift is treated as epoch seconds, and the alarm fires 600 seconds earlier in
	 * wall-clock milliseconds. For example, 1,000,600 triggers at 1,000,000,000 ms. A time already
	 * in the past makes AlarmManager fire it right away.
	 */
	public static void scheduleMeetingAlarm(
			Context context,
			Bundle meetingAlarmBundle,
			long matchId,
			boolean isRider,
			long secondsToLift) {
		/*
		 * Receiver for alarm and background service updating ride mate location,
		 * set an alarm to run 10 minutes before pick up:
		 */
		int pendingIntentRqCode =
				pendingIntentRequestCode(matchId, isRider);
		Intent alarmReceiverIntent = new Intent(context,
	    		MeetingAlarmReceiver.class);
	    alarmReceiverIntent.putExtras(meetingAlarmBundle);
	    PendingIntent scheduleIntent = PendingIntent.getBroadcast(context, pendingIntentRqCode, alarmReceiverIntent, PendingIntent.FLAG_ONE_SHOT);
	    // Schedule an alarm
	    AlarmManager alarmManager =
				(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // Triggers 10 minutes before pick up, waking the device if in standby
	    alarmManager.set(
	    		AlarmManager.RTC_WAKEUP,
	    		// milliseconds
	    		(secondsToLift - 600L) * 1000L,
	    		scheduleIntent);
	}
}
