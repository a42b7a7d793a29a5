package com.symebex.deviceinfo.model;

import h.c.c.a.e.h_2;
import h.c.c.a.g.r;

/**
 * Setters return this for chaining and accept null. creationTime, id, importTime, lastSignInTime,
 * userToken and the two rating fields have no setters here.
 */
public final class UserProfile extends h.c.c.a.e.b {
    @r
    private String ageRange;
    @h_2
    @r
    private Long creationTime;
    @r
    private String displayName;
    @r
    private String gender;
    @h_2
    @r
    private Long id;
    @r
    private String imageUrl;
    @h_2
    @r
    private Long importTime;
    @h_2
    @r
    private Long lastSignInTime;
    @r
    private String preferredLanguage;
    @r
    private String profileUrl;
    @r
    private Float rating;
    @r
    private Integer ratingsNumber;
    @r
    private String salutation;
    @r
    private String userAccountName;
    @r
    private String userAccountProvider;
    @r
    private String userId;
    @r
    private String userToken;

    public UserProfile setUserAccountProvider(String userAccountProvider) {
        this.userAccountProvider = userAccountProvider;
        return this;
    }

    public UserProfile setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public UserProfile clone() {
        return (UserProfile) super.clone();
    }

    /**
     * rating is never assigned in this class, so this returns null unless the field was filled in
     * some other way.
     */
    public Float getRating() {
        return this.rating;
    }

    /**
     * The same applies to ratingsNumber: it is boxed and never set here, so callers must handle
     * null.
     */
    public Integer getRatingsNumber() {
        return this.ratingsNumber;
    }

    @Override
    public UserProfile e(String fieldName, Object value) {
        return (UserProfile) super.e(fieldName, value);
    }

    public UserProfile setAgeRange(String ageRange) {
        this.ageRange = ageRange;
        return this;
    }

    public UserProfile setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public UserProfile setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public UserProfile setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public UserProfile setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
        return this;
    }

    public UserProfile setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
        return this;
    }

    public UserProfile setSalutation(String salutation) {
        this.salutation = salutation;
        return this;
    }

    public UserProfile setUserAccountName(String userAccountName) {
        this.userAccountName = userAccountName;
        return this;
    }
}
