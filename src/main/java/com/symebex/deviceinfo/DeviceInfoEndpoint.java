/*
 * Builds a JSON client for the device-info service, whose one call POSTs a DeviceInfo to
 * registerDeviceInfo and parses the reply into a DeviceInfo. Callers configure Builder, call
 * build, then call registerDeviceInfo. That method creates the request, runs initialize on it and
 * returns it unsent, so nothing goes over the network until the caller executes it.
 */
package com.symebex.deviceinfo;

import com.symebex.deviceinfo.model.DeviceInfo;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

public class DeviceInfoEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
    static {
        // Runs once at class load. Unless google-api-client reports major version 1 and minor 15
        // or later, checkState throws IllegalStateException and the class cannot be used.
        Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the deviceinfoendpoint library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // Request URLs join the root URL, this service path and each request's own path. The
            // final false turns off the legacy data-wrapper, so JSON bodies carry no enclosing
            // data object.
            super(transport, jsonFactory, "https://backend.example/_ah/api/", "deviceinfoendpoint/7/", httpRequestInitializer, false);
            setBatchSuffix("batch");
        }

        public DeviceInfoEndpoint build() {
            return new DeviceInfoEndpoint(this);
        }

        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        /**
         * Only forwards to setBatchPath, so the "batch" set by the constructor and any later call
         * write the same value.
         */
        public Builder setBatchSuffix(String batchSuffix) {
            super.setBatchPath(batchSuffix);
            return this;
        }

        @Override
        public Builder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setServicePath(String suffix) {
            return (Builder) super.setServicePath(suffix);
        }
    }

    /**
     * An inner class, so each request is bound through DeviceInfoEndpoint.this to the client that
     * created it.
     */
    public class RegisterDeviceInfo extends DeviceInfoRequest<DeviceInfo> {
        protected RegisterDeviceInfo(DeviceInfo content) {
            super(DeviceInfoEndpoint.this, "POST", "registerDeviceInfo", content, DeviceInfo.class);
        }

        @Override
        public RegisterDeviceInfo set(String name, Object value) {
            return (RegisterDeviceInfo) super.set(name, value);
        }
    }

    DeviceInfoEndpoint(Builder builder) {
        super(builder);
    }

    /**
     * The base applies the Builder's GoogleClientRequestInitializer, if one was set, to every
     * request before registerDeviceInfo returns it.
     */
    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) throws IOException {
        super.initialize(request);
    }

    public RegisterDeviceInfo registerDeviceInfo(DeviceInfo content) throws IOException {
        RegisterDeviceInfo result = new RegisterDeviceInfo(content);
        initialize(result);
        return result;
    }
}
