package com.symebex;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.appevents.AppEventsLogger;
import com.symebex.directions.DirectionsClient;

public class HitchhikerApplication extends Application {


	/**
	 * Looks up on the package manager for package info for the package in the supplied context 
	 * @return  The package information, or null if not found
	 */
	public PackageInfo getAppPackageInfo() {
		// Returns null instead of throwing when the package lookup fails.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Test app flags if app is compiled in debug mode or not
	 * @return true if app is compiled in debug mode, false otherwise
	 */
	public boolean isDebuggable() {
		return 0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	@Override
	public void onCreate() {
		// The session is set up first because the Facebook login check below reads its
		// preferences.
		AppSession.getInstance().setContext(getApplicationContext());
		AppSession.getInstance().refreshPreferences();
		super.onCreate();
		//Initialize the Facebook API.
		if (AppSession.getInstance().isFacebookSignedIn()) {
			AppEventsLogger.activateApp(this);
		}
		registerActivityLifecycleCallbacks(new ForegroundTracker());
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Preferences are reloaded and direction caches reset only at TRIM_MEMORY_COMPLETE or
		// above. Lower trim levels keep them.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			AppSession.getInstance().refreshPreferences();
			DirectionsClient.getInstance().initCaches();
		}
	}
}
