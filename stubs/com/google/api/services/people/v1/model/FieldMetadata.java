/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): metadata of a field.
 */
package com.google.api.services.people.v1.model;

public final class FieldMetadata {
    private Boolean primary;

    public Boolean getPrimary() {
        return primary;
    }

    public FieldMetadata setPrimary(Boolean primary) {
        this.primary = primary;
        return this;
    }
}
