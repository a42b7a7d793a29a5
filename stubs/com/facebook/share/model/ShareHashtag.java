/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): sharing; a hashtag, which nothing shows here.
 */
package com.facebook.share.model;

public final class ShareHashtag {
    public static final class Builder {
        public Builder setHashtag(String hashtag) {
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag();
        }
    }
}
