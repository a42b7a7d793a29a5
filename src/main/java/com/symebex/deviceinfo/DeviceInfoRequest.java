/*
 * Common base for device-info requests. It ties each request to its DeviceInfoEndpoint and narrows
 * the return types of the fluent setters so chained calls keep the request type.
 */
package com.symebex.deviceinfo;

import com.google.api.client.util.Key;

public abstract class DeviceInfoRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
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

    public DeviceInfoRequest(DeviceInfoEndpoint client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    @Override
    public final DeviceInfoEndpoint getAbstractGoogleClient() {
        return (DeviceInfoEndpoint) super.getAbstractGoogleClient();
    }

    @Override
    public DeviceInfoRequest<T> set(String fieldName, Object value) {
        return (DeviceInfoRequest) super.set(fieldName, value);
    }

    @Override
    public DeviceInfoRequest<T> setDisableGZipContent(boolean standardParams) {
        return (DeviceInfoRequest) super.setDisableGZipContent(standardParams);
    }
}
