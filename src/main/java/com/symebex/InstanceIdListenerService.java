/*
 * Logs each new Firebase Cloud Messaging registration token at debug level and does nothing else
 * with it.
 */
package com.symebex;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Logs refreshed Firebase Cloud Messaging tokens.
 */
public class InstanceIdListenerService extends FirebaseMessagingService {

	private final static String logTag = InstanceIdListenerService.class.getName();

	@Override
	public void onNewToken(String token) {
		Log.d(logTag, "Refreshed token: " + token);
	}

}
