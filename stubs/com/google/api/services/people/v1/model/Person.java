/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): a person.
 */
package com.google.api.services.people.v1.model;

import java.util.List;

public final class Person {
    private String resourceName;
    private List<Name> names;
    private List<Gender> genders;
    private List<Photo> photos;
    private List<AgeRangeType> ageRanges;

    public String getResourceName() {
        return resourceName;
    }

    public Person setResourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public List<Name> getNames() {
        return names;
    }

    public Person setNames(List<Name> names) {
        this.names = names;
        return this;
    }

    public List<Gender> getGenders() {
        return genders;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public Person setPhotos(List<Photo> photos) {
        this.photos = photos;
        return this;
    }

    public List<AgeRangeType> getAgeRanges() {
        return ageRanges;
    }
}
