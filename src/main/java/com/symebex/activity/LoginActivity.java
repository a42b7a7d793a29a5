/*
 * Each of the two buttons calls signIn with a provider code, "gp" for Google or "fb" for Facebook.
 * signIn writes that code to the session with no account name and replaces the whole task with the
 * list screen.
 */
package com.symebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.symebex.AppSession;
import com.symebex.R;

/**
 * The sign-in choice: Google or Facebook. It stores the chosen provider and returns to the list,
 * which signs in with it.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.googleSignInButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn("gp");
            }
        });
        findViewById(R.id.facebookLoginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn("fb");
            }
        });
    }

    private void signIn(String accountProvider) {
        // The account name is null, so AppSession.refreshPreferences leaves the preferences null
        // and isSignedIn stays false until a name is stored.
        AppSession.getInstance().setAccount(null, accountProvider);
        Intent intent = new Intent(this, ListActivity.class);
        // NEW_TASK with CLEAR_TASK drops every screen below, so Back on the list does not come
        // back to this choice.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
