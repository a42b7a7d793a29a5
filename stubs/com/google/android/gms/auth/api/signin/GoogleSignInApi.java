/*
 * Stand-in for Google Play services (no Play services here): Google sign-in.
 *
 * getSignInIntent's intent (action ACTION_SIGN_IN) stands for the account chooser. A run hands its
 * result back as the chooser would: onActivityResult with RESULT_OK and an intent carrying the
 * picked account in the extras EXTRA_ID, EXTRA_EMAIL, EXTRA_DISPLAY_NAME and EXTRA_PHOTO_URL
 * (EXTRA_ID_TOKEN optional: by default the id token is an unsigned JWT whose payload names the
 * account, {"sub": id, "email": email}, which the stub server reads). The picked account is
 * remembered on the device until signOut, so silentSignIn succeeds for it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "googleSignIn.id";
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";
    public static final String EXTRA_PHOTO_URL = "googleSignIn.photoUrl";
    public static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";
    private static final String PREFERENCES = "com.google.android.gms.signin";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The account signed in now, or null; Google's People API stand-in answers for it. */
    public static GoogleSignInAccount current;
    private Context context;

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext().getApplicationContext();
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds only for the account that signed in last on this device and did not sign out. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        context = client.getContext().getApplicationContext();
        SharedPreferences stored = preferences(context);
        if (stored.getString(EXTRA_ID, null) == null) {
            return new OptionalPendingResult<>(null);
        }
        current = new GoogleSignInAccount(stored.getString(EXTRA_ID, null), stored.getString(EXTRA_EMAIL, null),
                stored.getString(EXTRA_DISPLAY_NAME, null), stored.getString(EXTRA_PHOTO_URL, null),
                stored.getString(EXTRA_ID_TOKEN, null));
        return new OptionalPendingResult<>(new GoogleSignInResult(current, new Status(0)));
    }

    /** Reads the picked account from the chooser's result, or fails when there is none. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_PHOTO_URL), data.getStringExtra(EXTRA_ID_TOKEN));
        if (context != null) {
            preferences(context).edit().putString(EXTRA_ID, account.getId()).putString(EXTRA_EMAIL, account.getEmail())
                    .putString(EXTRA_DISPLAY_NAME, account.getDisplayName()).putString(EXTRA_PHOTO_URL, account.getPhotoUrl())
                    .putString(EXTRA_ID_TOKEN, account.getIdToken()).apply();
        }
        current = account;
        return new GoogleSignInResult(account, new Status(0));
    }

    public void signOut(GoogleApiClient client) {
        preferences(client.getContext()).edit().clear().apply();
        current = null;
    }
}
