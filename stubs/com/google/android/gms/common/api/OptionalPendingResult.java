/*
 * Stand-in for Google Play services (no Play services here): a result that is either there at once or delivered to a callback.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return result != null;
    }

    public R get() {
        return result;
    }

    /** A result that is not there at once never comes: the interactive sign-in delivers it. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        if (result != null) {
            callback.onResult(result);
        }
    }
}
