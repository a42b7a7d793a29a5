/*
 * Common base for ride-share requests. It binds each request to a RideShareEndpoint, declares the
 * standard query parameters they share, and narrows setter return types so chains keep the request
 * type.
 */
package com.symebex.model.trip;

import com.google.api.client.util.Key;

public abstract class RideShareRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
    /**
     * Standard query parameters with no setters. They are set through set with their key name,
     * such as oauth_token, and fields left null stay out of the URL.
     */
    @Key
    private String alt;
    @Key
    private String fields;
    @Key
    private String key;
    @Key("oauth_token")
    private String oauthToken;
    @Key
    private Boolean prettyPrint;
    @Key
    private String quotaUser;
    @Key
    private String userIp;

    public RideShareRequest(RideShareEndpoint client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    /**
     * Final, so every subclass returns the client typed as RideShareEndpoint.
     */
    @Override
    public final RideShareEndpoint getAbstractGoogleClient() {
        return (RideShareEndpoint) super.getAbstractGoogleClient();
    }

    @Override
    public RideShareRequest<T> set(String fieldName, Object value) {
        return (RideShareRequest) super.set(fieldName, value);
    }

    @Override
    public RideShareRequest<T> setDisableGZipContent(boolean standardParams) {
        return (RideShareRequest) super.setDisableGZipContent(standardParams);
    }
}
