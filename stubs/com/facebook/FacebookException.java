/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): an error of the SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
