package com.symebex.deviceinfo;

import com.symebex.deviceinfo.model.DeviceInfo;
import h.c.c.a.d.o_2;
import h.c.c.a.d.t;
import h.c.c.a.g.a0;

import java.io.IOException;

public class DeviceInfoEndpoint extends h.c.c.a.c.g.d.a {
    static {
        // The condition holds only for major 1 with minor 15 or later: 1.14 fails it, 1.25 passes,
        // and 2.0 fails because the major must be exactly 1.
        a0.h(h.c.c.a.c.a.a.intValue() == 1 && h.c.c.a.c.a.b.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the deviceinfoendpoint library.", h.c.c.a.c.a.d);
    }

    /**
     * The root URL and service path are fixed in the constructor, and the batch suffix is set
     * there too, so every instance starts with the same three values.
     */
    public static final class Builder extends h.c.c.a.c.g.d.a.a_2 {
        public Builder(t transport, h.c.c.a.e.c jsonFactory, o_2 httpRequestInitializer) {
            super(transport, jsonFactory, "https://backend.example/_ah/api/", "deviceinfoendpoint/7/", httpRequestInitializer, false);
            // This runs after super(...), so any batch suffix the superclass constructor sets is
            // overwritten with "batch".
            setBatchSuffix("batch");
        }

        public DeviceInfoEndpoint build() {
            return new DeviceInfoEndpoint(this);
        }

        /**
         * The cast to Builder assumes super.g returns this builder. If it returns another object,
         * the call fails with ClassCastException.
         */
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.g(rootUrl);
        }

        /**
         * Unlike setRootUrl, this ignores the result of super.c and returns this, so the chain
         * always stays on this builder.
         */
        public Builder setBatchSuffix(String batchSuffix) {
            super.c(batchSuffix);
            return this;
        }

        /**
         * These overrides narrow the return type to Builder for chaining. Each cast fails if the
         * superclass returns a different object.
         */
        @Override
        public Builder d(h.c.c.a.c.g.c googleClientRequestInitializer) {
            return (Builder) super.d(googleClientRequestInitializer);
        }

        @Override
        public Builder e(String applicationName) {
            return (Builder) super.e(applicationName);
        }

        @Override
        public Builder f(String suffix) {
            return (Builder) super.f(suffix);
        }
    }

    /**
     * An inner class, so each request is bound to the endpoint that created it. It POSTs content
     * to "registerDeviceInfo" and names DeviceInfo.class as the response type.
     */
    public class RegisterDeviceInfo extends DeviceInfoRequest<DeviceInfo> {
        protected RegisterDeviceInfo(DeviceInfo content) {
            super(DeviceInfoEndpoint.this, "POST", "registerDeviceInfo", content, DeviceInfo.class);
        }

        @Override
        public RegisterDeviceInfo e(String name, Object value) {
            return (RegisterDeviceInfo) super.e(name, value);
        }
    }

    /**
     * This is package-private; code outside the package creates instances through Builder.build.
     */
    DeviceInfoEndpoint(Builder builder) {
        super(builder);
    }

    /**
     * Every factory method passes its new request through here before returning it. An override
     * added later therefore sees each request once, before the caller can use it.
     */
    @Override
    protected void g(h.c.c.a.c.g.b<?> request) throws IOException {
        super.g(request);
    }

    public RegisterDeviceInfo registerDeviceInfo(DeviceInfo content) throws IOException {
        RegisterDeviceInfo result = new RegisterDeviceInfo(content);
        // If g throws IOException, registerDeviceInfo returns nothing and the request is dropped.
        g(result);
        return result;
    }
}
