/*
 * Carries one chat message as JSON between a client and the message service. Each @Key field maps
 * to the JSON key of the same name, and keys with no matching field stay in the GenericJson map.
 * The setters and set return the same instance, so a message can be filled in one chained
 * expression before it is passed to sendMessage or updateMessage.
 */
package com.symebex.message.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Message2 extends GenericJson {
    /**
     * Read and written as a quoted JSON string, as are id and matchId.
     */
    @JsonString
    @Key
    private Long creationTime;
    /**
     * Has neither getter nor setter here, so it can be reached only through get and set by key
     * name.
     */
    @Key
    private Boolean drideJustImported;
    @JsonString
    @Key
    private Long id;
    @JsonString
    @Key
    private Long matchId;
    @Key
    private String recipientAccountName;
    @Key
    private String recipientAccountProvider;
    @Key
    private String recipientName;
    @Key
    private String recipientUserId;
    @Key
    private String senderAccountName;
    @Key
    private String senderAccountProvider;
    @Key
    private String senderName;
    @Key
    private String senderUserId;
    @Key
    private String senderUserMode;
    @Key
    private String state;
    @Key
    private String text;
    @Key
    private String type;

    /**
     * Returns this, as every setter here does, so calls chain; none of the setters checks for
     * null.
     */
    public Message2 setId(Long id) {
        this.id = id;
        return this;
    }

    public Message2 setMatchId(Long matchId) {
        this.matchId = matchId;
        return this;
    }

    public Message2 setRecipientAccountName(String recipientAccountName) {
        this.recipientAccountName = recipientAccountName;
        return this;
    }

    public Message2 setRecipientAccountProvider(String recipientAccountProvider) {
        this.recipientAccountProvider = recipientAccountProvider;
        return this;
    }

    public Message2 setRecipientName(String recipientName) {
        this.recipientName = recipientName;
        return this;
    }

    public Message2 setRecipientUserId(String recipientUserId) {
        this.recipientUserId = recipientUserId;
        return this;
    }

    public Message2 setSenderAccountName(String senderAccountName) {
        this.senderAccountName = senderAccountName;
        return this;
    }

    public Message2 setSenderAccountProvider(String senderAccountProvider) {
        this.senderAccountProvider = senderAccountProvider;
        return this;
    }

    public Message2 setSenderName(String senderName) {
        this.senderName = senderName;
        return this;
    }

    public Message2 setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
        return this;
    }

    public Message2 setSenderUserMode(String senderUserMode) {
        this.senderUserMode = senderUserMode;
        return this;
    }

    public Message2 setState(String state) {
        this.state = state;
        return this;
    }

    public Message2 setText(String text) {
        this.text = text;
        return this;
    }

    public Message2 setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Narrows the type returned by GenericJson.clone so callers get a Message2 without a cast.
     */
    @Override
    public Message2 clone() {
        return (Message2) super.clone();
    }
   
    public Long getCreationTime() {
		return creationTime;
	}

    public Long getId() {
		return id;
	}

    public String getRecipientAccountName() {
		return recipientAccountName;
	}
    
    public String getRecipientAccountProvider() {
		return recipientAccountProvider;
	}
    
    public String getSenderName() {
		return senderName;
	}

    public String getSenderUserMode() {
		return senderUserMode;
	}

    public String getState() {
		return state;
	}

    public String getText() {
        return text;
    }

    public String getType() {
		return type;
	}

    @Override
    public Message2 set(String fieldName, Object value) {
        return (Message2) super.set(fieldName, value);
    }

	public Message2 setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
		return this;
	}
}
