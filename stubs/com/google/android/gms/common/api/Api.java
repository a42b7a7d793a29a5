/*
 * Stand-in for Google Play services (no Play services here): names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface ApiOptions {
        interface NoOptions {
        }
    }
}
