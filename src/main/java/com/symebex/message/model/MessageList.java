/*
 * Holds one page of messages from listMessages: the items and a token for further pages, both
 * bound from JSON.
 */
package com.symebex.message.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class MessageList extends GenericJson {
    @Key
    private List<Message2> items;
    @Key
    private String nextPageToken;

    @Override
    public MessageList clone() {
        return (MessageList) super.clone();
    }

    /**
     * Returns null, not an empty list, when the response had no items key.
     */
    public List<Message2> getItems() {
        return this.items;
    }

    @Override
    public MessageList set(String fieldName, Object value) {
        return (MessageList) super.set(fieldName, value);
    }
}
