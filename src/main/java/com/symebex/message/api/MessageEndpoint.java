/*
 * Builds typed HTTP requests for a message service. A caller gets a MessageEndpoint from
 * MessageEndpointBuilder, then calls one of the four factory methods. Each one constructs an inner
 * request bound to this endpoint, runs it through initialize and hands it back unsent, so the
 * caller still executes it. The GET requests carry their parameters in @Key fields, while send and
 * update carry a Message2 as the JSON body.
 */
package com.symebex.message.api;

import com.symebex.message.model.Message2;
import com.symebex.message.model.MessageList;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Key;

import java.io.IOException;

public class MessageEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
    /**
     * Inner rather than static, so each request is tied through MessageEndpoint.this to the
     * endpoint that created it.
     */
    public class GetMessage extends AbstractMessageRequest<Message2> {
        /**
         * Resolved against the root URL and service path, so the request goes to root URL +
         * "messageendpoint/7/" + "getMessage" with id as a parameter.
         */
        private static final String REST_PATH = "getMessage";
        @Key
        private Long id;

        /**
         * The id goes through Preconditions.checkNotNull before it is stored, and no setter here replaces it later.
         */
        protected GetMessage(Long id) {
            super(MessageEndpoint.this, "GET", REST_PATH, null, Message2.class);
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public GetMessage set(String fieldName, Object value) {
            return (GetMessage) super.set(fieldName, value);
        }
    }

    /**
     * Fetches messages for one match; matchId is required, while cursor and limit stay null, and
     * so are not sent, until set.
     */
    public class ListMessages extends AbstractMessageRequest<MessageList> {
        @Key
        private String cursor;
        @Key
        private Integer limit;
        @Key
        private Long matchId;

        /**
         * A null matchId throws NullPointerException here, before any HTTP work.
         */
        protected ListMessages(Long matchId) {
            super(MessageEndpoint.this, "GET", "listMessage", null, MessageList.class);
            Preconditions.checkNotNull(matchId, "Required parameter matchId must be specified.");
            this.matchId = matchId;
        }

        @Override
        public ListMessages set(String fieldName, Object value) {
            return (ListMessages) super.set(fieldName, value);
        }

        /**
         * Returns this so it can be chained before execute; passing null clears the limit.
         */
        public ListMessages setLimit(Integer limit) {
            this.limit = limit;
            return this;
        }
    }

    /**
     * POSTs content as the JSON body and parses the reply as a Message2; unlike the GET requests,
     * no argument is checked for null.
     */
    public class SendMessage extends AbstractMessageRequest<Message2> {
        protected SendMessage(Message2 content) {
            super(MessageEndpoint.this, "POST", "sendMessage", content, Message2.class);
        }

        @Override
        public SendMessage set(String fieldName, Object value) {
            return (SendMessage) super.set(fieldName, value);
        }
    }

    public class UpdateMessage extends AbstractMessageRequest<Message2> {
        protected UpdateMessage(Message2 content) {
            super(MessageEndpoint.this, "PUT", "updateMessage", content, Message2.class);
        }

        @Override
        public UpdateMessage set(String fieldName, Object value) {
            return (UpdateMessage) super.set(fieldName, value);
        }
    }

    /**
     * Fixes the root URL and service path, so every endpoint it builds talks to the same service
     * unless setRootUrl or setServicePath changes them before build.
     */
    public static final class MessageEndpointBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        public MessageEndpointBuilder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, "https://api.example/_ah/api/", "messageendpoint/7/", httpRequestInitializer, false);
            // Batch requests go to root URL + "batch".
            setBatchPath("batch");
        }

        public MessageEndpoint build() {
            return new MessageEndpoint(this);
        }

        public MessageEndpointBuilder setRootUrl(String rootUrl) {
            return (MessageEndpointBuilder) super.setRootUrl(rootUrl);
        }

        public MessageEndpointBuilder setBatchPath(String batchPath) {
            super.setBatchPath(batchPath);
            return this;
        }

        @Override
        public MessageEndpointBuilder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer assistedClient) {
            return (MessageEndpointBuilder) super.setGoogleClientRequestInitializer(assistedClient);
        }

        @Override
        public MessageEndpointBuilder setApplicationName(String applicationName) {
            return (MessageEndpointBuilder) super.setApplicationName(applicationName);
        }

        @Override
        public MessageEndpointBuilder setServicePath(String httpHeadersAsString) {
            return (MessageEndpointBuilder) super.setServicePath(httpHeadersAsString);
        }
    }

    // Fails early when the bundled API client library is too old.
    static {
        // The major version must be exactly 1 and the minor at least 15, so 1.15 and 1.25 pass
        // while 1.14 and 2.0 fail. The IllegalStateException surfaces as
        // ExceptionInInitializerError the first time this class loads.
        Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the messageendpoint library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    /**
     * Package-private, so code outside this package gets an endpoint only from
     * MessageEndpointBuilder.build.
     */
    MessageEndpoint(MessageEndpointBuilder builder) {
        super(builder);
    }

    /**
     * Applies client-wide settings, such as a GoogleClientRequestInitializer given to the builder,
     * to a newly made request; each factory below calls it before returning.
     */
    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * The null check in GetMessage runs first, so a null id throws before initialize.
     */
    public GetMessage getMessage(Long id) throws IOException {
        GetMessage result = new GetMessage(id);
        initialize(result);
        return result;
    }

    public ListMessages listMessages(Long matchId) throws IOException {
        ListMessages result = new ListMessages(matchId);
        initialize(result);
        return result;
    }

    public SendMessage sendMessage(Message2 content) throws IOException {
        SendMessage result = new SendMessage(content);
        initialize(result);
        return result;
    }

    public UpdateMessage updateMessage(Message2 content) throws IOException {
        UpdateMessage result = new UpdateMessage(content);
        initialize(result);
        return result;
    }
}
