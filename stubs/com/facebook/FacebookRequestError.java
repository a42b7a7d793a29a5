/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): the error of a Graph request.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int code;
    private final String message;

    FacebookRequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + code + ", errorMessage: " + message + "}";
    }
}
