/*
 * Stand-in for Google Play services (no Play services here): names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface ApiOptions {
        interface NoOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
