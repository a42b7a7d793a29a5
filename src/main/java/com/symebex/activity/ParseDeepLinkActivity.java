/*
 * Opens the app from a link: it finds a ride or drive id in the target URL and starts the matching
 * screen, then always finishes. onCreate prepares an intent for ListActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. parseRideId finds the id key, and putRideExtras retargets the intent to
 * NearbyDridesActivity only when both a role and a numeric id were found. When the inbound intent
 * has no target URL, no activity is started.
 */
package com.symebex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.symebex.R;
import com.symebex.model.Status;

import java.util.Locale;

//~--- classes ----------------------------------------------------------------

public class ParseDeepLinkActivity extends Activity {
    private static final String TAG = ParseDeepLinkActivity.class.getName();

    //~--- methods ----------------------------------------------------------------

    private void parseRideId(Intent intent, String url) {
        // "rideId=" is searched first, so a URL containing both keys is treated as a ride.
        int i = url.indexOf("rideId=");

        if (i == -1) {
            i = url.indexOf("driveId=");
        }

        if (i != -1) {
            // Splitting on '=' or '&' turns "rideId=42&x=1" into ["rideId", "42", "x", "1"], so
            // tokens[1] holds the id.
            String[] tokens = url.substring(i).split("(=)|(&)");

            if (tokens.length >= 2) {
                putRideExtras(intent, tokens);
            }
        }
    }

    private void putRideExtras(Intent intent, String[] tokens) {
        String role = null;
        Long id = null;

        // The role comes from userModeValues, index 0 for rides and index 1 for drives,
        // upper-cased with Locale.US so the result does not depend on the device language.
        if ("rideId".equals(tokens[0])) {
            role = this.getResources().getStringArray(R.array.userModeValues)[0];
            role = role.toUpperCase(Locale.US);
        } else if ("driveId".equals(tokens[0])) {
            role = this.getResources().getStringArray(R.array.userModeValues)[1];
            role = role.toUpperCase(Locale.US);
        }

        try {
            // A non-numeric id leaves `id` null, and the intent then still opens ListActivity.
            id = Long.parseLong(tokens[1]);
        } catch (NumberFormatException e) {
        }

        if ((role != null) && (id != null)) {
            intent.setClass(getApplicationContext(), NearbyDridesActivity.class);

            Bundle extras = new Bundle();

            extras.putString("com.symebex.driderUserMode", role);
            extras.putString("com.symebex.drideGroupId", Status.DEFAULT.getCode());
            extras.putString("com.symebex.drideId", id.toString());
            intent.putExtras(extras);
        }
    }

    //~--- methods ----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this.getApplicationContext(), ListActivity.class);

        Uri targetUri = bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent());

        if (targetUri != null) {
            Log.i(TAG, "Facebook app link url: " + targetUri.toString());
            parseRideId(intent, targetUri.toString());
            startActivity(intent);
        }

        finish();
    }
}
