/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): starts the login dialog (see CallbackManager) and logs out.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public FacebookCallback<LoginResult> getCallback() {
        return callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(CallbackManager.LOGIN_ACTION), CallbackManager.REQUEST_CODE);
    }

    /** The logged-in user is taken to grant publishing at once: there is no dialog to ask. */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
