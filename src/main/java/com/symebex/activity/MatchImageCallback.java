/*
 * Once an author's profile arrives, asks the activity to load the profile's image URL, and hands
 * the loaded image to an ImageLoadListener that fills this callback's image view.
 */
package com.symebex.activity;

import android.widget.ImageView;

import com.symebex.profile.UserProfile;

class MatchImageCallback implements BaseSignInActivity.UserLoadListener {
    final BaseSignInActivity activity;
    final ImageView imageView;

    MatchImageCallback(
            MatchListFragment.MatchAdapter adapter,
            BaseSignInActivity activity,
            ImageView imageView
    ) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onUserLoaded(UserProfile info) {
        activity.loadImageUri(new ImageLoadListener(this), info.getImageUrl());
    }
}
