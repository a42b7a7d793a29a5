/*
 * Stand-in for Google Play services (no Play services here): Google sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The photo URL is a String rather than Play services' Uri, and a missing id token becomes an
 * unsigned JWT, where Play services gives null.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken != null ? idToken : unsignedToken(id, email);
    }

    /** An unsigned JWT naming the account, the shape of Google's id tokens. */
    private static String unsignedToken(String id, String email) {
        String payload = "{\"sub\":\"" + id + "\",\"email\":\"" + email + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".";
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }
}
