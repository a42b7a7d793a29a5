package com.symebex.message.model;

import h.c.c.a.e.b;
import h.c.c.a.g.r;

import java.util.List;

public final class MessageList extends b {
    @r
    private List<Message2> items;
    @r
    private String nextPageToken;

    @Override
    public MessageList clone() {
        return (MessageList) super.clone();
    }

    /**
     * Returns the stored list itself, not a copy, so caller changes affect this object. It is null
     * when never assigned.
     */
    public List<Message2> getItems() {
        return this.items;
    }

    @Override
    public MessageList e(String fieldName, Object value) {
        return (MessageList) super.e(fieldName, value);
    }
}
