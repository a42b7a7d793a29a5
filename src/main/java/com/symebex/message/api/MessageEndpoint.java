package com.symebex.message.api;

import com.symebex.message.model.Message2;
import com.symebex.message.model.MessageList;
import h.c.c.a.d.o_2;
import h.c.c.a.d.t;
import h.c.c.a.g.a0;
import h.c.c.a.g.r;

import java.io.IOException;

public class MessageEndpoint extends h.c.c.a.c.g.d.a {
    public class GetMessage extends AbstractMessageRequest<Message2> {
        private static final String REST_PATH = "getMessage";
        @r
        private Long id;

        /**
         * The id goes through a0.e before it is stored, and no setter here replaces it later.
         */
        protected GetMessage(Long id) {
            super(MessageEndpoint.this, "GET", REST_PATH, null, Message2.class);
            a0.e(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public GetMessage e(String fieldName, Object value) {
            return (GetMessage) super.e(fieldName, value);
        }
    }

    public class ListMessages extends AbstractMessageRequest<MessageList> {
        @r
        private String cursor;
        @r
        private Integer limit;
        @r
        private Long matchId;

        /**
         * Only matchId is checked. cursor and limit start null and stay null unless set.
         */
        protected ListMessages(Long matchId) {
            super(MessageEndpoint.this, "GET", "listMessage", null, MessageList.class);
            a0.e(matchId, "Required parameter matchId must be specified.");
            this.matchId = matchId;
        }

        @Override
        public ListMessages e(String fieldName, Object value) {
            return (ListMessages) super.e(fieldName, value);
        }

        /**
         * No range check is made here. Any Integer, null included, is stored, and this request is
         * returned for chaining.
         */
        public ListMessages setLimit(Integer limit) {
            this.limit = limit;
            return this;
        }
    }

    public class SendMessage extends AbstractMessageRequest<Message2> {
        /**
         * Unlike GetMessage, the content is passed on without any check. UpdateMessage does the
         * same.
         */
        protected SendMessage(Message2 content) {
            super(MessageEndpoint.this, "POST", "sendMessage", content, Message2.class);
        }

        @Override
        public SendMessage e(String fieldName, Object value) {
            return (SendMessage) super.e(fieldName, value);
        }
    }

    public class UpdateMessage extends AbstractMessageRequest<Message2> {
        protected UpdateMessage(Message2 content) {
            super(MessageEndpoint.this, "PUT", "updateMessage", content, Message2.class);
        }

        @Override
        public UpdateMessage e(String fieldName, Object value) {
            return (UpdateMessage) super.e(fieldName, value);
        }
    }

    public static final class MessageEndpointBuilder extends h.c.c.a.c.g.d.a.a_2 {
        public MessageEndpointBuilder(t transport, h.c.c.a.e.c jsonFactory, o_2 httpRequestInitializer) {
            // The service path messageendpoint/7/ is fixed here. The user client uses
            // userendpoint/7/ under the same root.
            super(transport, jsonFactory, "https://api.example/_ah/api/", "messageendpoint/7/", httpRequestInitializer, false);
            // This is set after super, so a later setBatchPath call replaces it.
            setBatchPath("batch");
        }

        public MessageEndpoint build() {
            return new MessageEndpoint(this);
        }

        public MessageEndpointBuilder setRootUrl(String rootUrl) {
            return (MessageEndpointBuilder) super.g(rootUrl);
        }

        public MessageEndpointBuilder setBatchPath(String batchPath) {
            super.c(batchPath);
            return this;
        }

        @Override
        public MessageEndpointBuilder d(h.c.c.a.c.g.c assistedClient) {
            return (MessageEndpointBuilder) super.d(assistedClient);
        }

        @Override
        public MessageEndpointBuilder e(String applicationName) {
            return (MessageEndpointBuilder) super.e(applicationName);
        }

        @Override
        public MessageEndpointBuilder f(String httpHeadersAsString) {
            return (MessageEndpointBuilder) super.f(httpHeadersAsString);
        }
    }

    // Fails early when the bundled API client library is too old.
    static {
        // Both tests must hold, so a first value other than 1 fails however large the second is.
        a0.h(h.c.c.a.c.a.a.intValue() == 1 && h.c.c.a.c.a.b.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the messageendpoint library.", h.c.c.a.c.a.d);
    }

    MessageEndpoint(MessageEndpointBuilder builder) {
        super(builder);
    }

    /**
     * Every factory method below passes its new request through here before returning it. The
     * override delegates unchanged.
     */
    @Override
    protected void g(h.c.c.a.c.g.b<?> httpClientRequest) throws IOException {
        super.g(httpClientRequest);
    }

    public GetMessage getMessage(Long id) throws IOException {
        // The request is constructed first, so its own parameter checks run before g sees it.
        GetMessage result = new GetMessage(id);
        g(result);
        return result;
    }

    public ListMessages listMessages(Long matchId) throws IOException {
        ListMessages result = new ListMessages(matchId);
        g(result);
        return result;
    }

    public SendMessage sendMessage(Message2 content) throws IOException {
        SendMessage result = new SendMessage(content);
        g(result);
        return result;
    }

    public UpdateMessage updateMessage(Message2 content) throws IOException {
        UpdateMessage result = new UpdateMessage(content);
        g(result);
        return result;
    }
}
