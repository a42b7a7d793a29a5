package com.symebex.model;

/** The states of a match, in the order a lift goes through them. */
public enum RideState {
    IDLE, PROPD, PROPR, ACPT, RATED, RATER
}
