package com.symebex.message.api;

import h.c.c.a.g.r;

/**
 * Parameters shared by every message request type.
 */
public abstract class AbstractMessageRequest<T> extends h.c.c.a.c.g.d.b<T> {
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

    public AbstractMessageRequest(MessageEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * The cast always holds because the only constructor accepts a MessageEndpoint.
     */
    @Override
    public final MessageEndpoint o() {
        return (MessageEndpoint) super.o();
    }

    @Override
    public AbstractMessageRequest<T> e(String fieldName, Object value) {
        return (AbstractMessageRequest) super.e(fieldName, value);
    }

    @Override
    public AbstractMessageRequest<T> r(boolean useMediaContent) {
        return (AbstractMessageRequest) super.r(useMediaContent);
    }
}
