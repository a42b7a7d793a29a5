package com.symebex.deviceinfo;

import h.c.c.a.g.r;

/**
 * This is the base for this endpoint's requests. The constructor accepts only a
 * DeviceInfoEndpoint, and the cast in o relies on that.
 */
public abstract class DeviceInfoRequest<T> extends h.c.c.a.c.g.d.b<T> {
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

    public DeviceInfoRequest(DeviceInfoEndpoint client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    @Override
    public final DeviceInfoEndpoint o() {
        return (DeviceInfoEndpoint) super.o();
    }

    /**
     * This narrows the return type for chaining, and the cast assumes super.e returns this
     * request.
     */
    @Override
    public DeviceInfoRequest<T> e(String fieldName, Object value) {
        return (DeviceInfoRequest) super.e(fieldName, value);
    }

    @Override
    public DeviceInfoRequest<T> r(boolean standardParams) {
        return (DeviceInfoRequest) super.r(standardParams);
    }
}
