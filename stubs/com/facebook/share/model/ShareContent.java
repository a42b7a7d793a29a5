/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): sharing; the dialog keeps what it was asked to show.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
