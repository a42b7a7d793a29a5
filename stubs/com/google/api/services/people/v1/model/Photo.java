/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): a photo of a person.
 */
package com.google.api.services.people.v1.model;

public final class Photo {
    private FieldMetadata metadata;
    private String url;

    public FieldMetadata getMetadata() {
        return metadata;
    }

    public Photo setMetadata(FieldMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Photo setUrl(String url) {
        this.url = url;
        return this;
    }
}
