package com.symebex.model;

/** A message the recipient has read. */
public enum MessageState {
    READ
}
