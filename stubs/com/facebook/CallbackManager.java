/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): hands the login screen's result to the login callback.
 *
 * LoginManager.logInWithReadPermissions starts an activity for result (action LOGIN_ACTION,
 * request code REQUEST_CODE) that stands for Facebook's login dialog. A run hands its result back as
 * that dialog would: RESULT_OK with the user in the extras EXTRA_USER_ID, EXTRA_NAME, EXTRA_EMAIL,
 * EXTRA_FIRST_NAME, EXTRA_GENDER, EXTRA_LINK, EXTRA_PICTURE and EXTRA_GROUPS (a JSON array of the
 * groups the user belongs to: id, name, description, icon, cover.source), or RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface CallbackManager {
    String LOGIN_ACTION = "com.facebook.LOGIN";
    int REQUEST_CODE = 64206;
    String EXTRA_USER_ID = "facebook.id";
    String EXTRA_NAME = "facebook.name";
    String EXTRA_EMAIL = "facebook.email";
    String EXTRA_FIRST_NAME = "facebook.first_name";
    String EXTRA_GENDER = "facebook.gender";
    String EXTRA_LINK = "facebook.link";
    String EXTRA_PICTURE = "facebook.picture";
    String EXTRA_GROUPS = "facebook.groups";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != REQUEST_CODE) {
                        return false;
                    }
                    FacebookCallback<LoginResult> callback = LoginManager.getInstance().getCallback();
                    if (callback == null) {
                        return true;
                    }
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
                        callback.onError(new FacebookException("The login returned no user"));
                    } else {
                        try {
                            JSONObject user = new JSONObject();
                            String[][] fields = {{"id", EXTRA_USER_ID}, {"name", EXTRA_NAME}, {"email", EXTRA_EMAIL},
                                    {"first_name", EXTRA_FIRST_NAME}, {"gender", EXTRA_GENDER}, {"link", EXTRA_LINK}, {"picture", EXTRA_PICTURE}};
                            for (String[] field : fields) {
                                if (data.getStringExtra(field[1]) != null) {
                                    user.put(field[0], data.getStringExtra(field[1]));
                                }
                            }
                            String groups = data.getStringExtra(EXTRA_GROUPS);
                            user.put("groups", new JSONArray(groups == null ? "[]" : groups));
                            AccessToken token = new AccessToken("token-" + user.getString("id"), user.getString("id"));
                            AccessToken.setCurrentAccessToken(token);
                            Profile.setCurrentProfile(new Profile(user));
                            callback.onSuccess(new LoginResult(token));
                        } catch (JSONException e) {
                            callback.onError(new FacebookException(e.getMessage()));
                        }
                    }
                    return true;
                }
            };
        }
    }
}
