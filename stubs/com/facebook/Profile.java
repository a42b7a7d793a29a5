/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): the profile of the logged-in user, from the login result.
 */
package com.facebook;

import android.net.Uri;

import org.json.JSONObject;

public final class Profile {
    private static Profile current;
    private final JSONObject data;

    Profile(JSONObject data) {
        this.data = data;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    /** What the login result said of the user, as Graph /me answers it. */
    JSONObject getData() {
        return data;
    }

    public String getId() {
        return data.optString("id");
    }

    public String getName() {
        return data.optString("name");
    }

    public Uri getProfilePictureUri(int width, int height) {
        String picture = data.optString("picture", null);
        return picture == null ? null : Uri.parse(picture);
    }
}
