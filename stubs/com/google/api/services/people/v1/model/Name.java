/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): a name of a person.
 */
package com.google.api.services.people.v1.model;

public final class Name {
    private FieldMetadata metadata;
    private String displayName;
    private String givenName;

    public FieldMetadata getMetadata() {
        return metadata;
    }

    public Name setMetadata(FieldMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Name setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getGivenName() {
        return givenName;
    }

    public Name setGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }
}
