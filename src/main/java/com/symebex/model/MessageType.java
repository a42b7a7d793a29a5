package com.symebex.model;

/** The kinds of message exchanged on a match. */
public enum MessageType {
    PROP, ACPT, DECL, CNCL, RATE, CHAT, NOTIF
}
