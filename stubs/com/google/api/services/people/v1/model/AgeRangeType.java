/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): the age range of a person.
 */
package com.google.api.services.people.v1.model;

public final class AgeRangeType {
    private String ageRange;

    public String getAgeRange() {
        return ageRange;
    }
}
