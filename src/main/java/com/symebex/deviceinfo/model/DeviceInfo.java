/*
 * Holds one device record as a JSON object that the HTTP client library writes from and parses
 * into through the @Key fields. Setters return this, so a record can be filled in a single chain
 * before it is passed to registerDeviceInfo. The nested owner is a UserProfile written as a child
 * object.
 */
package com.symebex.deviceinfo.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class DeviceInfo extends com.google.api.client.json.GenericJson {
    @Key
    private String androidId;
    @Key
    private String androidVersion;
    @Key
    private String applicationVersion;
    @Key
    private String deviceModel;
    @Key
    private String deviceRegistrationId;
    @JsonString
    @Key
    private Long id;
    @JsonString
    @Key
    private Long lastSignInTime;
    @Key
    private UserProfile owner;
    @Key
    private String ownerAccountName;
    @Key
    private String ownerAccountProvider;
    @Key
    private String ownerLocale;
    @Key
    private String ownerUserId;
    @JsonString
    @Key
    private Long registrationTime;
    @Key
    private String simCountryIso;

    public DeviceInfo setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
        return this;
    }

    public DeviceInfo setSimCountryIso(String simCountryIso) {
        this.simCountryIso = simCountryIso;
        return this;
    }

    /**
     * The cast narrows the copy from GenericJson, so callers need no cast of their own.
     */
    @Override
    public DeviceInfo clone() {
        return (DeviceInfo) super.clone();
    }

    public UserProfile getOwner() {
        return this.owner;
    }

    @Override
    public DeviceInfo set(String fieldName, Object value) {
        return (DeviceInfo) super.set(fieldName, value);
    }

    public DeviceInfo setAndroidId(String androidId) {
        this.androidId = androidId;
        return this;
    }

    public DeviceInfo setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
        return this;
    }

    public DeviceInfo setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    public DeviceInfo setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public DeviceInfo setDeviceRegistrationId(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
        return this;
    }

    public DeviceInfo setOwner(UserProfile owner) {
        this.owner = owner;
        return this;
    }

    public DeviceInfo setOwnerAccountName(String ownerAccountName) {
        this.ownerAccountName = ownerAccountName;
        return this;
    }

    public DeviceInfo setOwnerAccountProvider(String ownerAccountProvider) {
        this.ownerAccountProvider = ownerAccountProvider;
        return this;
    }

    public DeviceInfo setOwnerLocale(String ownerLocale) {
        this.ownerLocale = ownerLocale;
        return this;
    }
}
