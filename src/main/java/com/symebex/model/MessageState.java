package com.symebex.model;

/** Whether the recipient has read a message. */
public enum MessageState {
    UNREAD, READ
}
