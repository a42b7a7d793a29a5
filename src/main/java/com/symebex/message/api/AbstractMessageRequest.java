/*
 * Base for every request sent through MessageEndpoint. It narrows the client type and declares the
 * standard query options that any message call may carry. Subclasses pass the HTTP method,
 * relative path, body and response class up to the library, which expands @Key fields into the URL
 * or its query string.
 */
package com.symebex.message.api;

import com.google.api.client.util.Key;

public abstract class AbstractMessageRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
    @Key
    private String alt;
    @Key
    private String fields;
    @Key
    private String key;
    /**
     * Sent under the query key oauth_token rather than the field name.
     */
    @Key("oauth_token")
    private String oauthToken;
    @Key
    private Boolean prettyPrint;
    @Key
    private String quotaUser;
    @Key
    private String userIp;

    public AbstractMessageRequest(MessageEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public final MessageEndpoint getAbstractGoogleClient() {
        return (MessageEndpoint) super.getAbstractGoogleClient();
    }

    @Override
    public AbstractMessageRequest<T> set(String fieldName, Object value) {
        return (AbstractMessageRequest) super.set(fieldName, value);
    }

    @Override
    public AbstractMessageRequest<T> setDisableGZipContent(boolean useMediaContent) {
        return (AbstractMessageRequest) super.setDisableGZipContent(useMediaContent);
    }
}
