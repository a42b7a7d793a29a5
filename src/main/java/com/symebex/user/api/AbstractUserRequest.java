package com.symebex.user.api;

import h.c.c.a.g.r;

/**
 * Parameters shared by every user request type.
 */
public abstract class AbstractUserRequest<T> extends h.c.c.a.c.g.d.b<T> {
    @r
    private String alt;
    @r
    private String fields;
    @r
    private String key;
    /**
     * This is the only field whose annotation gives an explicit name, oauth_token, which differs
     * from the field name.
     */
    @r("oauth_token")
    private String oauthToken;
    @r
    private Boolean prettyPrint;
    @r
    private String quotaUser;
    @r
    private String userIp;

    public AbstractUserRequest(UserEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * The cast always holds because the only constructor accepts a UserEndpoint.
     */
    @Override
    public final UserEndpoint o() {
        return (UserEndpoint) super.o();
    }

    @Override
    public AbstractUserRequest<T> e(String fieldName, Object value) {
        return (AbstractUserRequest) super.e(fieldName, value);
    }

    @Override
    public AbstractUserRequest<T> r(boolean useMediaContent) {
        return (AbstractUserRequest) super.r(useMediaContent);
    }
}
