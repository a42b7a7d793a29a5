/*
 * Base for every request sent through UserEndpoint, following the same pattern as the message
 * client's base. It narrows the client type and declares the standard query options as @Key
 * fields, which the library adds to the URL only when they are set.
 */
package com.symebex.user.api;

import com.google.api.client.util.Key;

public abstract class AbstractUserRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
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

    public AbstractUserRequest(UserEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * Final, so subclasses can rely on the client being the UserEndpoint passed to the
     * constructor.
     */
    @Override
    public final UserEndpoint getAbstractGoogleClient() {
        return (UserEndpoint) super.getAbstractGoogleClient();
    }

    @Override
    public AbstractUserRequest<T> set(String fieldName, Object value) {
        return (AbstractUserRequest) super.set(fieldName, value);
    }

    @Override
    public AbstractUserRequest<T> setDisableGZipContent(boolean useMediaContent) {
        return (AbstractUserRequest) super.setDisableGZipContent(useMediaContent);
    }
}
