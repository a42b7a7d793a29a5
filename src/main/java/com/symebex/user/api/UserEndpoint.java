package com.symebex.user.api;

import com.symebex.api.user.model.User;
import h.c.c.a.d.o_2;
import h.c.c.a.d.t;
import h.c.c.a.g.a0;
import h.c.c.a.g.r;

import java.io.IOException;

public class UserEndpoint extends h.c.c.a.c.g.d.a {
    public class GetUser extends AbstractUserRequest<User> {
        private static final String REST_PATH = "getUser";
        @r
        private String userAccountProvider;
        @r
        private String userId;

        /**
         * Checks run in argument order, provider first, and each runs before its own field is
         * stored.
         */
        protected GetUser(String userAccountProvider, String userId) {
            super(UserEndpoint.this, "GET", REST_PATH, null, User.class);
            a0.e(userAccountProvider, "Required parameter userAccountProvider must be specified.");
            this.userAccountProvider = userAccountProvider;
            a0.e(userId, "Required parameter userId must be specified.");
            this.userId = userId;
        }

        @Override
        public GetUser e(String fieldName, Object value) {
            return (GetUser) super.e(fieldName, value);
        }
    }

    public static final class UserEndpointBuilder extends h.c.c.a.c.g.d.a.a_2 {
        public UserEndpointBuilder(t transport, h.c.c.a.e.c jsonFactory, o_2 httpRequestInitializer) {
            // This uses the same root as the message client; only the service path userendpoint/7/
            // differs.
            super(transport, jsonFactory, "https://api.example/_ah/api/", "userendpoint/7/", httpRequestInitializer, false);
            // This is set after super, so a later setBatchPath call replaces it.
            setBatchPath("batch");
        }

        public UserEndpoint build() {
            return new UserEndpoint(this);
        }

        public UserEndpointBuilder setRootUrl(String rootUrl) {
            return (UserEndpointBuilder) super.g(rootUrl);
        }

        public UserEndpointBuilder setBatchPath(String batchPath) {
            super.c(batchPath);
            return this;
        }

        @Override
        public UserEndpointBuilder d(h.c.c.a.c.g.c assistedClient) {
            return (UserEndpointBuilder) super.d(assistedClient);
        }

        @Override
        public UserEndpointBuilder e(String applicationName) {
            return (UserEndpointBuilder) super.e(applicationName);
        }

        @Override
        public UserEndpointBuilder f(String httpHeadersAsString) {
            return (UserEndpointBuilder) super.f(httpHeadersAsString);
        }
    }

    // Fails early when the bundled API client library is too old.
    static {
        // Both tests must hold, so a first value other than 1 fails however large the second is.
        a0.h(h.c.c.a.c.a.a.intValue() == 1 && h.c.c.a.c.a.b.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userendpoint library.", h.c.c.a.c.a.d);
    }

    UserEndpoint(UserEndpointBuilder builder) {
        super(builder);
    }

    /**
     * getUser passes each new request through here before returning it. The override delegates
     * unchanged.
     */
    @Override
    protected void g(h.c.c.a.c.g.b<?> httpClientRequest) throws IOException {
        super.g(httpClientRequest);
    }

    public GetUser getUser(String userAccountProvider, String userId) throws IOException {
        // Construction comes first, so both required-argument checks run before g sees the
        // request.
        GetUser result = new GetUser(userAccountProvider, userId);
        g(result);
        return result;
    }
}
