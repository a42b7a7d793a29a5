/*
 * Builds requests for a user profile service. UserEndpointBuilder fixes the service location and
 * produces the endpoint. getUser then constructs a GetUser bound to it, lets initialize apply
 * client-wide settings, and returns it unsent. The caller executes it to receive a UserProfile
 * parsed from the JSON response.
 */
package com.symebex.user.api;

import com.symebex.profile.UserProfile;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Key;

import java.io.IOException;

public class UserEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
    /**
     * Both keys are required and are sent as parameters of the GET to root URL + "userendpoint/7/"
     * + "getUser".
     */
    public class GetUser extends AbstractUserRequest<UserProfile> {
        private static final String REST_PATH = "getUser";
        @Key
        private String userAccountProvider;
        @Key
        private String userId;

        /**
         * Checks each argument just before storing it, so a null userAccountProvider throws before
         * userId is looked at. Either null throws NullPointerException naming the parameter.
         */
        protected GetUser(String userAccountProvider, String userId) {
            super(UserEndpoint.this, "GET", REST_PATH, null, UserProfile.class);
            Preconditions.checkNotNull(userAccountProvider, "Required parameter userAccountProvider must be specified.");
            this.userAccountProvider = userAccountProvider;
            Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
            this.userId = userId;
        }

        @Override
        public GetUser set(String fieldName, Object value) {
            return (GetUser) super.set(fieldName, value);
        }
    }

    /**
     * The defaults match the message builder apart from the service path; setRootUrl and
     * setServicePath may replace them before build.
     */
    public static final class UserEndpointBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        public UserEndpointBuilder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, "https://api.example/_ah/api/", "userendpoint/7/", httpRequestInitializer, false);
            // Calls the override below, which returns this; batch calls go to root URL + "batch".
            setBatchPath("batch");
        }

        public UserEndpoint build() {
            return new UserEndpoint(this);
        }

        public UserEndpointBuilder setRootUrl(String rootUrl) {
            return (UserEndpointBuilder) super.setRootUrl(rootUrl);
        }

        public UserEndpointBuilder setBatchPath(String batchPath) {
            super.setBatchPath(batchPath);
            return this;
        }

        @Override
        public UserEndpointBuilder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer assistedClient) {
            return (UserEndpointBuilder) super.setGoogleClientRequestInitializer(assistedClient);
        }

        @Override
        public UserEndpointBuilder setApplicationName(String applicationName) {
            return (UserEndpointBuilder) super.setApplicationName(applicationName);
        }

        @Override
        public UserEndpointBuilder setServicePath(String httpHeadersAsString) {
            return (UserEndpointBuilder) super.setServicePath(httpHeadersAsString);
        }
    }

    // Fails early when the bundled API client library is too old.
    static {
        // Same rule as the message endpoint: only 1.x with x of 15 or more passes; otherwise the
        // class fails to load with ExceptionInInitializerError.
        Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userendpoint library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    UserEndpoint(UserEndpointBuilder builder) {
        super(builder);
    }

    /**
     * Only delegates; getUser runs it after the GetUser constructor's null checks.
     */
    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    public GetUser getUser(String userAccountProvider, String userId) throws IOException {
        GetUser result = new GetUser(userAccountProvider, userId);
        initialize(result);
        return result;
    }
}
