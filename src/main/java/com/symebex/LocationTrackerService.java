/*
 * Tracks the device's location during a match and exchanges it with the ride-share backend. When
 * location permission is granted, onStartCommand adds the match to trackedMatchIds and connects
 * one shared GoogleApiClient. On connection it stamps a start time and schedules the first alarm
 * at once. Each alarm runs LocationUpdateAlarmReceiver, which sends the last known location as
 * rider or driver and reschedules itself with the delay the server returns, for up to 40 minutes,
 * broadcasting the ride mate's position locally. appContext, locationClient and trackedMatchIds
 * are static and shared by the service, the receiver and the scheduling helpers. The client
 * disconnects once no match remains tracked.
 */
package com.symebex;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.directions.ApiConfigurator;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.LocationUpdate;
import com.symebex.model.trip.ride.Match;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.http.HttpRequestInitializer;

public class LocationTrackerService extends Service {

	private static final String logTag = LocationTrackerService.class.getName();

	/**
	 * Set in onStartCommand. Until then the static helpers end in a NullPointerException, which
	 * they catch, so nothing is scheduled or cancelled.
	 */
	private static Context appContext;

	private static GoogleApiClient locationClient;

	/**
	 * The matches being tracked; the shared client is disconnected when the last one finishes.
	 */
	private static final Set<Long> trackedMatchIds = new HashSet<>();

	public static class LocationUpdateAlarmReceiver extends BroadcastReceiver {
		// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// startTimestamp is written once in onConnected and travels unchanged through each
			// rescheduled alarm's extras. The 40-minute limit is therefore counted from the first
			// connection, not from the latest alarm.
			final long startTimestamp =
				Long.valueOf(intent.getExtras().getString("com.symebex.startTimestamp"));
			final long matchId = Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
			final boolean isRider = Boolean.valueOf(intent.getExtras().getString("com.symebex.isRider"));
			final String accountProvider = intent.getExtras().getString("com.symebex.signedUserAccountProvider");
			final String accountName = intent.getExtras().getString("com.symebex.signedUserAccountName");
			final String userToken = intent.getExtras().getString("com.symebex.signedUserIdToken");
			// The device id is sent with each update. The server's empty reply is read below as
			// meaning this is not the user's most recently registered device.
			final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    new AsyncTask<Void, Void, Match>() {
		        private Exception exception;
		
		        @Override
		        protected Match doInBackground(Void... dummy) {
		            try {
		                HttpRequestInitializer initializer;
		                
		            	// "gp" authenticates with the stored id token and "fb" with the account
		            	// name. Any other provider, including a missing one, returns null without
		            	// an exception, which onPostExecute treats as the end of tracking.
		            	if ("gp".equals(accountProvider)) {
		                	initializer =
								BaseSignInActivity.googleRequestInitializer(userToken);
		            	} else if ("fb".equals(accountProvider)) {
		            		initializer =
								BaseSignInActivity.facebookRequestInitializer(accountName);
		            	} else {
		            		return null;
		            	}

		            	RideShareEndpoint.Builder endpointBuilder =
		    					new RideShareEndpoint.Builder(
		    						com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
		    						new com.google.api.client.json.gson.GsonFactory(),
		    						initializer);
		    			ApiConfigurator.configure(endpointBuilder);
		    			RideShareEndpoint endpoint = endpointBuilder.setApplicationName("com.symebex").build();

		    			Location lastLocation = null;

		    			// A location is read only if the shared client is connected and at least
		    			// one of the coarse or fine location permissions is granted. Otherwise
		    			// lastLocation stays null.
		    			if (locationClient != null
		    					&& locationClient.isConnected()
								&& (androidx.core.content.ContextCompat.checkSelfPermission(context,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
										|| androidx.core.content.ContextCompat.checkSelfPermission(context,
										Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
		        			lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
		        		}
		    			
		        		// Without a location the update still goes out with only the device and
		        		// match ids, so the server's reply still drives the next delay and the
		        		// ride mate position.
		        		if (lastLocation == null) {
		        			return endpoint.updateLocation(androidId, matchId).execute();
		        		} else {
		        			GeoPoint geoPoint = FormatUtils.locationToLatLng(lastLocation);
		        			if (isRider) {
		        				RideShareEndpoint.UpdateLocation rideMateLocation =
		        						endpoint.updateLocation(androidId, matchId);
		        				rideMateLocation.setRiderLat(geoPoint.getLat());
		        				rideMateLocation.setRiderLon(geoPoint.getLon());
		        				rideMateLocation.setRiderAccuracy(lastLocation.getAccuracy());
		        				rideMateLocation.setRiderBearing(lastLocation.getBearing());
		        				// The fix time is converted from milliseconds to whole seconds by
		        				// integer division and then narrowed to int. For example, 12,345
		        				// ms becomes 12.
		        				rideMateLocation.setRiderTime(Long.valueOf((lastLocation.getTime() / 1000)).intValue());
		        				return rideMateLocation.execute();
		        			} else {
		        				RideShareEndpoint.UpdateLocation rideMateLocation =
		        						endpoint.updateLocation(androidId, matchId);
		        				rideMateLocation.setDriverLat(geoPoint.getLat());
		        				rideMateLocation.setDriverLon(geoPoint.getLon());
		        				rideMateLocation.setDriverAccuracy(lastLocation.getAccuracy());
		        				rideMateLocation.setDriverBearing(lastLocation.getBearing());
		        				rideMateLocation.setDriverTime(Long.valueOf((lastLocation.getTime() / 1000)).intValue());
		        				return rideMateLocation.execute();
		        			}
		        		}
		            } catch (Exception e) {
		                // The exception is kept so onPostExecute can tell a failed call from a
		                // deliberate null result.
		                this.exception = e;
		                return null;
		            }
		        }
		
		        @Override
		        protected void onPostExecute(Match match) {
		        	String logEntityName =
		        			isRider ? "rider" : "driver";
		            if (exception != null) {
		            	/*
		            	 * Reschedules to retry once more in 1 minute, or
		            	 * stops the location update service if it has run
		            	 * for longer than 40 minutes since startTime.
		            	 */
		            	Log.e(logTag, "Error updating " + logEntityName + " location for match id=" + matchId, exception);
		            	// 2,400,000 ms is 40 minutes. For example, a failure 39 minutes after
		            	// start retries 60 s later, while one at 41 minutes ends tracking.
		            	if (System.currentTimeMillis() - startTimestamp < 2400000L) {
			            	scheduleLocationUpdate(60, intent.getExtras());
		            	} else {
		            		finishTracking(context, matchId, isRider, match, logEntityName);
		            	}
		    			return;
		            }

		            if (match == null) {
		            	// Do not reschedule, and stop the location tracking service
		            	Log.i(logTag, "Location of " + logEntityName
		            					+ " for match id=" + matchId
		            					+ " NOT updated since this is not the most recently registered device for the user");
		    			// Only this match is dropped. The shared client stays connected while any
		    			// other match is still tracked.
		    			trackedMatchIds.remove(matchId);
		    			if (locationClient != null && trackedMatchIds.isEmpty()) {
		    				locationClient.disconnect();
	    				}
		    			return;
		            }
            		LocationUpdate locationUpdate =
            				isRider ? match.getRiderLocation() : match.getDriverLocation();
            		Log.d(logTag, "Location of " + logEntityName
            					+ " for match id=" + matchId
        						+ " updated with location " + locationUpdate);
		            /*
		             * Reschedules if the service has not run
		             * for longer than 40 minutes since startTime and the nextLocationUpdateIn is not null
		             */
	            	long elapsedTime = System.currentTimeMillis() - startTimestamp;
	            	// nextLocationUpdateIn is a delay in seconds. If it is null, or 40 minutes
	            	// have passed, tracking ends, and finishTracking then logs throttling or the
	            	// time limit accordingly.
	            	if (match.getNextLocationUpdateIn() != null
	            			&& elapsedTime < 2400000L) {
		            	scheduleLocationUpdate(match.getNextLocationUpdateIn(), intent.getExtras());
		            	// Update the user interface with the ride mate's current location
		            	LocationUpdate rideMateLocation =
		            			isRider ? match.getDriverLocation() : match.getRiderLocation();
		            	if (rideMateLocation != null) {
				        	// Broadcast ride mate location to the active activity
				        	Intent broadcastIntent = new Intent("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE");
				        	// Each coordinate field is sent as a String, so the receiving activity
				        	// must parse them back.
				        	broadcastIntent.putExtra("com.symebex.rideMateLocationLat", rideMateLocation.getLat().toString());
				        	broadcastIntent.putExtra("com.symebex.rideMateLocationLon", rideMateLocation.getLon().toString());
				        	broadcastIntent.putExtra("com.symebex.rideMateLocationAccuracy", rideMateLocation.getAccuracy().toString());
				        	broadcastIntent.putExtra("com.symebex.rideMateLocationBearing", rideMateLocation.getBearing().toString());
				        	broadcastIntent.putExtra("com.symebex.rideMateLocationTime", rideMateLocation.getTime().toString());
				        	broadcastIntent.putExtra("com.symebex.rideMateIsRider", ((Boolean) !isRider).toString());
				        	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		            	}
	    			} else {
	            		finishTracking(context, matchId, isRider, match, logEntityName);
		            }
		        }
		    }.execute();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (androidx.core.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| androidx.core.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			Log.d(logTag, logTag + " started with startId=" + startId);
			/*
			 * Create an instance of GoogleAPIClient, used to retrieve location:
			 */
			appContext = getApplicationContext();
			GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
			GoogleApiClient.ConnectionCallbacks connectionCallbacks =
					new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnectionSuspended(int cause) {
					Log.i(logTag, "LocationClient suspended connection");
				}

				@Override
				public void onConnected(Bundle connectionHint) {
					Log.d(logTag, "LocationClient connected");
					intent.putExtra("com.symebex.startTimestamp",
							String.valueOf(System.currentTimeMillis()));
					scheduleLocationUpdate(0, intent.getExtras());
				}
			};
			apiClientBuilder.addConnectionCallbacks(connectionCallbacks);

			GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener =
					new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					if (result != null)
						Log.e(logTag, "LocationClient connection failed with error code " + result.getErrorCode());
				}
			};
			apiClientBuilder.addOnConnectionFailedListener(onConnectionFailedListener);

			apiClientBuilder.addApi(LocationServices.API);
			// One client serves every tracked match: the one it replaces is disconnected.
			if (locationClient != null) {
				locationClient.disconnect();
			}
			// Parsing assumes the start intent carries a numeric matchId. The Set keeps one entry
			// however many times the same match starts.
			trackedMatchIds.add(Long.valueOf(intent.getStringExtra("com.symebex.matchId")));
			locationClient = apiClientBuilder.build();
			locationClient.connect();

		} else {
			/*
			 * This is somewhat ok even if the tracking is not started due to
			 * permission denial since some ride share might use other means of
			 * maps navigation.
			 */
			Log.d(logTag, logTag + " NOT started due to location permission denial");
		}
		// Returned on both branches, so the system may restart the service with the last intent
		// redelivered.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Rebuilds the PendingIntent with the same component and request code as
	 * scheduleLocationUpdate; extras do not take part in PendingIntent matching. It then cancels
	 * both the PendingIntent and its alarm. trackedMatchIds and the client are left as they are.
	 */
	public static void cancelLocationAlarm(long matchId, boolean isRider) {
		try {

		    Intent ti = new Intent(appContext, LocationUpdateAlarmReceiver.class);
		    int alarmRequestCode = alarmRequestCode(matchId, isRider);
		    PendingIntent pi = PendingIntent.getBroadcast(appContext,
		    		alarmRequestCode,
		    		ti,
		    		PendingIntent.FLAG_UPDATE_CURRENT);
		    AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		    pi.cancel();
		    am.cancel(pi);
		} catch (NullPointerException e){
		}
	}

	private static int alarmRequestCode(long matchId, boolean isRider) {
		// Two low bits separate the roles: match 5 gives 22 for the rider and 23 for the driver.
		// MeetingAlarmScheduler uses the same shift with 0 or 1, so its codes for the same match
		// never collide with these. Overflow from the shift only wraps the high bits.
		return (Long.valueOf(matchId).hashCode() << 2) + (isRider ? 2 : 3);
	}
	
	/**
	 * The delay is in seconds on the elapsed-realtime clock, so a delay of 60 fires 60,000 ms
	 * later. Because the request code repeats per match and role, FLAG_UPDATE_CURRENT plus set
	 * replaces any pending alarm for that pair with the new extras.
	 */
	private static void scheduleLocationUpdate(int delay, Bundle extras) {
		boolean isRider =
				Boolean.valueOf(extras.getString("com.symebex.isRider"));
		long matchId =
				Long.valueOf(extras.getString("com.symebex.matchId"));
		/*
		 * Receiver for background service updating ride mate location, set an alarm, run after delay seconds:
		 */
		try {
		    Intent alarmReceiverIntent = new Intent(appContext,
		    		LocationUpdateAlarmReceiver.class);
		    alarmReceiverIntent.putExtras(extras);
			int alarmRequestCode =
					alarmRequestCode(matchId, isRider);
		    PendingIntent scheduleIntent = PendingIntent.getBroadcast(
		    		appContext, alarmRequestCode, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    // Schedule an alarm
			Log.d(logTag, "Scheduling next location update alarm for "
						+ (isRider ? "rider" : "driver")
						+ " of match " + matchId
						+ " in " + delay + "s");
		    AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		    // Triggers in delay seconds, waking the device if in standby
		    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		    		SystemClock.elapsedRealtime() + delay * 1000,
		    		scheduleIntent);
		} catch (NullPointerException e){
		}
	}

	/**
	 * Broadcasts an update carrying only the ride mate's role, then removes the match. It
	 * disconnects the shared client when this was the last match. The log suffix reads "by
	 * throttling" only when a match came back without a next delay.
	 */
	private static void finishTracking(
			Context context,
			long matchId, 
			boolean isRider, 
			Match match,
			String logEntityName) {
		// Give up on further tries
		Log.d(logTag, "Location tracking of " + logEntityName
				+ " for match id=" + matchId
				+ " finished"
				+ (match == null || match.getNextLocationUpdateIn() != null ? " by service time limit" : " by throttling"));
    	// Broadcast back to default to "no ride mate location" in the user interface
		Intent broadcastIntent = new Intent("com.symebex.RIDEMATE_LOCATION_UPDATE_MESSAGE");
    	broadcastIntent.putExtra("com.symebex.rideMateIsRider", ((Boolean) !isRider).toString());
    	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    	// Stop the location tracking service once no other match is tracked
		trackedMatchIds.remove(matchId);
		if (locationClient != null && trackedMatchIds.isEmpty()) {
			locationClient.disconnect();
		}
	}
}
