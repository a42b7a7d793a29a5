package com.symebex.model.trip;

import h.c.c.a.g.r;

/**
 * This is the base for this endpoint's requests. The constructor accepts only a RideShareEndpoint,
 * which the cast in o relies on.
 */
public abstract class RideShareRequest<T> extends h.c.c.a.c.g.d.b<T> {
    @r
    private String alt;
    @r
    private String fields;
    @r
    private String key;
    /**
     * The annotation gives the name "oauth_token", not the Java field name.
     */
    @r("oauth_token")
    private String oauthToken;
    @r
    private Boolean prettyPrint;
    @r
    private String quotaUser;
    @r
    private String userIp;

    public RideShareRequest(RideShareEndpoint client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    @Override
    public final RideShareEndpoint o() {
        return (RideShareEndpoint) super.o();
    }

    @Override
    public RideShareRequest<T> e(String fieldName, Object value) {
        return (RideShareRequest) super.e(fieldName, value);
    }

    /**
     * This narrows the return type for chaining, and the cast assumes super.r returns this
     * request.
     */
    @Override
    public RideShareRequest<T> r(boolean standardParams) {
        return (RideShareRequest) super.r(standardParams);
    }
}
