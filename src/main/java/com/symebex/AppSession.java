package com.symebex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.symebex.model.Status;
import com.symebex.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session of the app: the signed-in account and its user mode (stored), the per-user
 * preferences, the groups of the user and the selected one, and the caches of loaded users and
 * images.
 */
public class AppSession {
    private static final String SESSION_PREFERENCES = "com.symebex.session";
    private static final String KEY_ACCOUNT_NAME = "accountName";
    private static final String KEY_ACCOUNT_PROVIDER = "accountProvider";
    private static final String KEY_USER_MODE = "userMode";
    private static final AppSession instance = new AppSession();

    private Context context;
    private SharedPreferences preferences;
    private final Map<String, UserProfile> userCache = new HashMap<>();
    private final Map<String, Drawable> drawableCache = new HashMap<>();
    /** The public pseudo-group first, then the user's groups. */
    private final List<Status> groups = new ArrayList<>(Collections.singletonList(Status.DEFAULT));
    private Status group = Status.DEFAULT;
    private Bundle pendingExtras;
    private String donationAddress;

    public static AppSession getInstance() {
        return instance;
    }

    public static String buildUserKey(String id, String provider) {
        return provider + ":" + id;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences session() {
        return context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores the account (null, null when signing out) and loads its preferences. */
    public void setAccount(String accountName, String accountProvider) {
        session().edit().putString(KEY_ACCOUNT_NAME, accountName).putString(KEY_ACCOUNT_PROVIDER, accountProvider).apply();
        refreshPreferences();
    }

    public String getAccountName() {
        return session().getString(KEY_ACCOUNT_NAME, null);
    }

    public String getAccountProvider() {
        return session().getString(KEY_ACCOUNT_PROVIDER, null);
    }

    public boolean isGoogleSignedIn() {
        return "gp".equals(getAccountProvider());
    }

    public boolean isFacebookSignedIn() {
        return "fb".equals(getAccountProvider());
    }

    /** The name of the signed-in user's own preferences file. */
    public String getPreferencesName() {
        return "com.symebex.preferences." + buildUserKey(getAccountName(), getAccountProvider());
    }

    /** Loads the signed-in user's preferences again (none without an account). */
    public void refreshPreferences() {
        preferences = getAccountName() != null && getAccountProvider() != null
                ? context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE) : null;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** An account is signed in and its preferences are loaded. */
    public boolean isSignedIn() {
        return preferences != null;
    }

    /** Whether a screen of the app is in the foreground. */
    public boolean isAppActive() {
        return ForegroundTracker.isInForeground();
    }

    public void clearSession() {
        groups.clear();
        groups.add(Status.DEFAULT);
        group = Status.DEFAULT;
        userCache.clear();
        pendingExtras = null;
    }

    // ---- user mode: rider (the first userModeValues entry) or driver (the second, a new user's)

    public String getUserMode() {
        return session().getString(KEY_USER_MODE, context.getResources().getStringArray(R.array.userModeValues)[1]);
    }

    public void setUserMode(String userMode) {
        session().edit().putString(KEY_USER_MODE, userMode).apply();
    }

    public boolean isDonationEnabled() {
        return context.getResources().getStringArray(R.array.userModeValues)[0].equals(getUserMode());
    }

    private String mode(int riderText, int driverText) {
        return context.getString(isDonationEnabled() ? riderText : driverText);
    }

    public String getModeTitle() {
        return context.getResources().getStringArray(R.array.userModeTitles)[isDonationEnabled() ? 0 : 1];
    }

    /** The own trips of this mode. */
    public String getDridesLabel() {
        return mode(R.string.rideRequests, R.string.driveOffers);
    }

    /** Those the own trips are matched with. */
    public String getMatchesLabel() {
        return mode(R.string.drivers, R.string.riders);
    }

    /** The own kind of trip. */
    public String getDrideType() {
        return mode(R.string.rideRequest, R.string.driveOffer);
    }

    public String getDrideTypeLabel() {
        return mode(R.string.rideRequestLabel, R.string.driveOfferLabel);
    }

    public String getDrideTypeDescription() {
        return mode(R.string.rideRequestDescription, R.string.driveOfferDescription);
    }

    /** The ride mate: the driver in rider mode, the rider in driver mode. */
    public String getOppositeRiderOrDriverName() {
        return mode(R.string.driver, R.string.rider);
    }

    /** The ride mate's kind of trip. */
    public String getOppositeRideOrDriveName() {
        return mode(R.string.drive, R.string.ride);
    }

    public String getOppositeRideOrDriveGenitive() {
        return mode(R.string.driveGenitive, R.string.rideGenitive);
    }

    // ---- groups

    public List<Status> getGroups() {
        return groups;
    }

    public void addGroup(Status status) {
        for (Status known : groups) {
            if (known.getCode().equals(status.getCode())) {
                return;
            }
        }
        groups.add(status);
    }

    /** Selects a group and remembers it in the user's preferences. */
    public void setGroup(Status group) {
        this.group = group;
        if (preferences != null) {
            preferences.edit().putString(context.getString(R.string.prefKeyLastGroupProvider), getAccountProvider())
                    .putString(context.getString(R.string.prefKeyLastGroupId), group.getCode()).apply();
        }
    }

    public Status getGroup() {
        return group;
    }

    public String getGroupId() {
        return group.getCode();
    }

    public boolean isPublicGroup() {
        return group.isCodeZero();
    }

    public boolean isYellowBackground() {
        return group.isCodeZero();
    }

    // ---- the rest

    public boolean isSharingEnabled() {
        return isFacebookSignedIn();
    }

    public boolean isLocationEnabled() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    public Map<String, UserProfile> getUserCache() {
        return userCache;
    }

    public Map<String, Drawable> getDrawableCache() {
        return drawableCache;
    }

    /** Extras handed from one screen to the list, used once. */
    public Bundle getPendingExtras() {
        return pendingExtras;
    }

    public void setPendingExtras(Bundle pendingExtras) {
        this.pendingExtras = pendingExtras;
    }

    public String getDonationAddress() {
        return donationAddress;
    }

    public void setDonationAddress(String donationAddress) {
        this.donationAddress = donationAddress;
    }
}
