/*
 * Receives Firebase Cloud Messaging data messages about a match and turns each into alarms, local
 * broadcasts, sounds or status notifications. onMessageReceived copies the message data into
 * Intent extras, schedules the meeting alarm through MeetingAlarmScheduler on an acceptance (ACPT)
 * and cancels it on a cancellation (CNCL), then picks how to alert. If the detail screen for the
 * same match and account is in front, the message is broadcast locally to it, with a sound and
 * notification unless the chat tab is showing; otherwise a notification opens DetailActivity. The
 * signed-in user, the foreground activity and the session account are read from static shared
 * state.
 */
package com.symebex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.activity.DetailActivity;
import com.symebex.model.MessageType;
import com.symebex.profile.UserProfile;

import java.util.Locale;
import java.util.Map;

/**
 * Class which receives messages from Firebase Cloud Messaging
 */
public class FcmMessagingService extends FirebaseMessagingService {

	private static final String logTag = FcmMessagingService.class.getName();

	private void scheduleMeetingAlarm(Intent intent) {
		// True only when the sender's mode string equals the first userModeValues entry
		// upper-cased with Locale.US. The test is case-sensitive, so the sender mode must arrive
		// in upper case to count.
		boolean isDriver = getResources().getStringArray(R.array.userModeValues)[0].toUpperCase(Locale.US).equals(intent.getExtras().getString("com.symebex.msgSenderUserMode"));
		// The number embedded in the message text under the "pt4a" token is parsed as an integer.
		// Parsing throws if that text is not a valid integer. MeetingAlarmScheduler later treats
		// it as a wall-clock time in seconds.
		Integer secondsToLift = Integer.valueOf(FormatUtils.extractToken("pt4a", intent.getStringExtra("com.symebex.msgText")));
		// The seconds are turned into minutes before FormatUtils.minutesUntil, and the result is
		// capped at 10. That cap is the 600-second lead time MeetingAlarmScheduler uses for the
		// alarm. For example, a result of 25 is shown as 10.
		int minutesToLift = Math.min(FormatUtils.minutesUntil(secondsToLift / 60), 10);
		String msgText;
		// Chooses the string variant by count: 1 uses the singular string, anything below 5
		// (including 0 or negatives) uses the 2–4 form, and 5 to 10 uses the general plural. For
		// example, 3 minutes selects minutes234ToPickup or minutes234ToGetLiftedBy.
		if (minutesToLift == 1) {
			msgText = isDriver
					? getString(R.string.minuteToPickup, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"))
					: getString(R.string.minuteToGetLiftedBy, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"));
		} else if (minutesToLift < 5) {
			msgText = isDriver
					? getString(R.string.minutes234ToPickup, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"))
					: getString(R.string.minutes234ToGetLiftedBy, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"));
		} else {
			msgText = isDriver
					? getString(R.string.minutesToPickup, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"))
					: getString(R.string.minutesToGetLiftedBy, minutesToLift, intent.getStringExtra("com.symebex.msgSenderName"));
		}

		// This bundle becomes the extras of the alarm intent. MeetingAlarmReceiver uses
		// msgSenderName as the notification title, hence the fixed hitchhikerAlert string. isRider
		// is stored as the text "true" or "false" because the receivers read it back with
		// Boolean.valueOf.
		Bundle meetingAlarmBundle = new Bundle();
		meetingAlarmBundle.putString("com.symebex.msgText", msgText);
		meetingAlarmBundle.putString("com.symebex.msgSenderName", getString(R.string.hitchhikerAlert));
		meetingAlarmBundle.putString("com.symebex.matchId", intent.getStringExtra("com.symebex.matchId"));
		meetingAlarmBundle.putString("com.symebex.msgRecipientAccountProvider", intent.getStringExtra("com.symebex.msgRecipientAccountProvider"));
		meetingAlarmBundle.putString("com.symebex.msgRecipientAccountName", intent.getStringExtra("com.symebex.msgRecipientAccountName"));
		meetingAlarmBundle.putString("com.symebex.isRider", ((Boolean) !isDriver).toString());
		// The detail the alarm opens picks the user's mode from the sender's.
		meetingAlarmBundle.putString("com.symebex.msgSenderUserMode", intent.getStringExtra("com.symebex.msgSenderUserMode"));
		// The signed-in account is copied so that location tracking started by the alarm can
		// authenticate later. With no user these keys are absent, and LocationUpdateAlarmReceiver
		// then returns no match and stops tracking.
		UserProfile user = BaseSignInActivity.currentUser;
		if (user != null) {
			meetingAlarmBundle.putString("com.symebex.signedUserAccountProvider", user.getUserAccountProvider());
			meetingAlarmBundle.putString("com.symebex.signedUserAccountName", BaseSignInActivity.currentUser.getUserAccountName());
			meetingAlarmBundle.putString("com.symebex.signedUserIdToken", BaseSignInActivity.currentUser.getUserToken().toString());
		}
		long matchId = Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
		// isRider is passed as !isDriver, the same expression onMessageReceived uses on
		// cancellation. This keeps the request codes equal, so a later cancellation finds this
		// alarm.
		MeetingAlarmScheduler.scheduleMeetingAlarm(getApplicationContext(), meetingAlarmBundle, matchId, !isDriver, secondsToLift.longValue());
	}

	/**
	 * The message is broadcast before the sound plays. The default notification sound plays only
	 * when the notification stream volume is non-zero. The player is released on completion, when
	 * muted, or on any exception, so each path frees it.
	 */
	private void playAlertSound(Intent intent) {
		// Broadcast chat message to the active activity
		broadcastMessage(intent);
		// Play default notification sound
		MediaPlayer mp = new MediaPlayer();
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mp.setDataSource(getApplicationContext(), notification);
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.setLooping(false);
				mp.prepare();
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();
			} else {
				mp.release();
			}
		} catch (Exception e) {
			mp.release();
		}
	}

	/**
	 * Every extra of the incoming intent is forwarded under the RECEIVE_MESSAGE action. Only
	 * receivers registered through LocalBroadcastManager in this process get it.
	 */
	private void broadcastMessage(Intent intent) {
		Intent broadcastIntent = new Intent("com.symebex.RECEIVE_MESSAGE");
		broadcastIntent.putExtras(intent);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private void showNotification(Intent intent) {
		String notificationText = intent.getExtras().getString("com.symebex.msgText");
		MessageType notificationType = MessageType.valueOf(intent.getExtras().getString("com.symebex.msgType"));
		long matchId = Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
		String notificationTitle = intent.getExtras().getString("com.symebex.msgSenderName");

		// Removes pick up time text embedded in the acceptance message
		notificationText = MessageType.ACPT.equals(notificationType)
				? FormatUtils.removeToken("pt4a", notificationText)
				: notificationText;
		// Convert all texts to the same timezone at this point
		notificationText = FormatUtils.replaceTimezoneTokens(notificationText.replace("<br>", "   "), this);

		// Only CHAT keeps the token-stripped, timezone-converted message text. The listed lift
		// types replace it with a fixed string; NOTIF builds both title and text; any other type
		// keeps the text but clears the title.
		switch (notificationType) {
		case CHAT:
			break;
		case PROP:
			notificationText = getString(R.string.liftProposal);
			break;
		case ACPT:
			notificationText = getString(R.string.liftAcceptation);
			break;
		case DECL:
			notificationText = getString(R.string.liftDeclination);
			break;
		case CNCL:
			notificationText = getString(R.string.liftCancellation);
			break;
		case RATE:
			notificationText = getString(R.string.youHaveBeenRated);
			break;
		case NOTIF:
			String userMode = intent.getExtras().getString("com.symebex.msgSenderUserMode");
			int userModeIdx = 0;
			// Case-insensitive linear search for the sender mode in userModeValues. The index
			// found is then used in userModeTitles, so the two arrays are read as parallel, entry
			// by entry.
			while (userModeIdx < getResources().getStringArray(R.array.userModeValues).length &&
					!userMode.equalsIgnoreCase(getResources().getStringArray(R.array.userModeValues)[userModeIdx]))
				userModeIdx++;
			notificationTitle = getString(R.string.hitchhikerCarpooling);
			notificationText = getString(R.string.liftNotification,
					getResources().getStringArray(R.array.userModeTitles)[userModeIdx].toLowerCase(Locale.US));
			break;
		default:
			notificationTitle = null;
			break;
		}

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(this)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setColor(getResources().getColor(R.color.hitchhiker_notification_yellow))
				.setSmallIcon(R.drawable.ic_stat_hitchhiker)
				.setSound(notification)
				.setAutoCancel(true)
				.setDefaults(6);


		// The detail screen receives all incoming extras, plus an unread count of "1" for every
		// type except NOTIF, which gets "0".
		Intent resultIntent = new Intent(this, DetailActivity.class);
		resultIntent.putExtras(intent);
		resultIntent.putExtra("com.symebex.unreadMessages",
				(Integer.valueOf(!notificationType.equals(MessageType.NOTIF) ? 1 : 0)).toString());

		// The stack builder object will contain an artificial back stack for
		// the started Activity. This ensures that navigating backward from
		// the Activity leads out of your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(DetailActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);

		// Make each match get a separate notification using the match id as notification id
		int notificationId = Long.valueOf(matchId).hashCode();
		// The notification id is Long.hashCode of the match id, (int)(id ^ id >>> 32), so match 42
		// gets id 42. Reusing it with FLAG_UPDATE_CURRENT and notify replaces the previous
		// notification and its extras for that match.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager gcmNM =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		gcmNM.notify(notificationId, mBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message.getData() != null) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			// Each data entry becomes a String extra under the same key. Later code parses numbers
			// and enum names from these strings.
			for (Map.Entry<String, String> entry : message.getData().entrySet()) {
			    extras.putString(entry.getKey(), entry.getValue());
			}
			intent.putExtras(extras);
			// Messages without a matchId are only logged. Messages with one must also carry a
			// parsable type and recipient account, or the parsing and the comparisons below throw.
			if (intent.getExtras().containsKey("com.symebex.matchId")) {
				Long matchId =
					Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
				String dstAccountProvider =
					intent.getExtras().getString("com.symebex.msgRecipientAccountProvider");
				String dstAccountName =
					intent.getExtras().getString("com.symebex.msgRecipientAccountName");
				MessageType notificationType = MessageType.valueOf(
						intent.getExtras().getString("com.symebex.msgType"));
				boolean isDriver = getResources().getStringArray(R.array.userModeValues)[0].toUpperCase(Locale.US)
						.equals(intent.getExtras().getString("com.symebex.msgSenderUserMode"));
				
				// Only acceptances and cancellations touch the meeting alarm. Other types go
				// straight to the alert logic.
				if (MessageType.ACPT.equals(notificationType)) {
					scheduleMeetingAlarm(intent);
				} else if (MessageType.CNCL.equals(notificationType)) {
					MeetingAlarmScheduler.cancelMeetingAlarm(getApplicationContext(), matchId, !isDriver);
				}

				// The in-app path runs only when all of these hold: the app is in the foreground,
				// a DetailActivity shows this same match, the recipient account equals the session
				// account, the donation setting differs from isDriver, and the type is not NOTIF.
				if (ForegroundTracker.isInForeground()
						&& ForegroundTracker.getCurrentActivity() instanceof DetailActivity
						&& ((DetailActivity) ForegroundTracker.getCurrentActivity()).getMatch() != null
						&& matchId.equals(((DetailActivity) ForegroundTracker.getCurrentActivity()).getMatch().getId())
						&& dstAccountProvider.equals(AppSession.getInstance().getAccountProvider())
						&& dstAccountName.equals(AppSession.getInstance().getAccountName())
						&& isDriver != BaseSignInActivity.isDonationEnabled()
						&& !MessageType.NOTIF.equals(notificationType)) {

					// With the chat tab open, the message is marked msgReceiveNow and only
					// broadcast, with no sound or notification. Otherwise playAlertSound also
					// broadcasts it before the notification is posted.
					if (((DetailActivity) ForegroundTracker.getCurrentActivity()).isChatTabSelected()) {
						intent.putExtra("com.symebex.msgReceiveNow", true);
						broadcastMessage(intent);
					} else {
						// Show audio alert
						playAlertSound(intent);
						// And show status notification
						showNotification(intent);
					}
				} else {
					// Show status notification
					showNotification(intent);
				}
			} else {
				Log.e(logTag, "Received intent with no matchId");
			}
		}
	}
}
