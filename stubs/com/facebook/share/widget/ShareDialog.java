/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): sharing; the dialog keeps what it was asked to show.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    /** What the dialog was last asked to show, in this process. */
    public static ShareContent lastShown;

    public ShareDialog(Activity activity) {
    }

    /** Links can always be shared (through the web dialog); nothing else can without the app. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void show(ShareContent content) {
        lastShown = content;
    }
}
