/*
 * Receives a finished image load and puts the drawable into the image view held by the given
 * MatchImageCallback, or does nothing when that view is null.
 */
package com.symebex.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;

class ImageLoadListener implements com.google.android.gms.common.images.ImageManager.OnImageLoadedListener {
    final MatchImageCallback callback;

    ImageLoadListener(MatchImageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
        if (callback.imageView != null) {
            callback.imageView.setImageDrawable(drawable);
        }
    }
}
