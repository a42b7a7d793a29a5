package com.symebex.deviceinfo.model;

import h.c.c.a.e.h_2;
import h.c.c.a.g.r;

/**
 * Every setter returns this for chaining and accepts null. Nothing here checks a value's format.
 */
public final class DeviceInfo extends h.c.c.a.e.b {
    @r
    private String androidId;
    @r
    private String androidVersion;
    @r
    private String applicationVersion;
    @r
    private String deviceModel;
    @r
    private String deviceRegistrationId;
    @h_2
    @r
    private Long id;
    @h_2
    @r
    private Long lastSignInTime;
    @r
    private UserProfile owner;
    @r
    private String ownerAccountName;
    @r
    private String ownerAccountProvider;
    @r
    private String ownerLocale;
    @r
    private String ownerUserId;
    @h_2
    @r
    private Long registrationTime;
    @r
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
     * The result is cast from super.clone, so it is a DeviceInfo only as long as that returns an
     * instance of this class.
     */
    @Override
    public DeviceInfo clone() {
        return (DeviceInfo) super.clone();
    }

    /**
     * This returns the stored reference, not a copy, so changes to the returned UserProfile show
     * up in this DeviceInfo.
     */
    public UserProfile getOwner() {
        return this.owner;
    }

    @Override
    public DeviceInfo e(String fieldName, Object value) {
        return (DeviceInfo) super.e(fieldName, value);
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
