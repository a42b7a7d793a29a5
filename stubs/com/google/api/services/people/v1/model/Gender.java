/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): the gender of a person.
 */
package com.google.api.services.people.v1.model;

public final class Gender {
    private FieldMetadata metadata;
    private String value;

    public FieldMetadata getMetadata() {
        return metadata;
    }

    public String getValue() {
        return value;
    }
}
