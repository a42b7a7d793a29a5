/*
 * Holds one user's profile as a JSON-mappable record: each @Key field is read from and written to
 * the JSON key of the same name when the Google HTTP client parses or serializes this GenericJson
 * subclass. Setters assign one field and return this, so calls can be chained. The set and clone
 * overrides cast the base result back to UserProfile so that chaining stays typed.
 */
package com.symebex.profile;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model for a single user's profile.
 */
public final class UserProfile extends com.google.api.client.json.GenericJson {

    @Key
    private String ageRange;

    @Key
    private String displayName;

    @Key
    private String gender;

    @Key
    private String imageUrl;

    @Key
    private String preferredLanguage;

    @Key
    private String profileUrl;

    /**
     * The numeric fields are boxed, so null means the value was never set or parsed, which is
     * distinct from a rating of zero.
     */
    @Key
    private Float rating;

    @Key
    private Integer ratingsNumber;

    @Key
    private String salutation;

    @Key
    private String userAccountName;

    @Key
    private String userAccountProvider;

    @Key
    private String userId;

    @Key
    private String userToken;

    @JsonString
    @Key
    private Long lastSignInTime;

    @JsonString
    @Key
    private Long importTime;

    @JsonString
    @Key
    private Long creationTime;

    /**
     * These four Long fields have no typed getter or setter here; they are filled by parsing or
     * reached through the generic set and get by key name.
     */
    @JsonString
    @Key
    private Long id;

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    @Override
    public UserProfile set(String fieldName, Object value) {
        return (UserProfile) super.set(fieldName, value);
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

    public UserProfile setPreferredLanguage(String language) {
        this.preferredLanguage = language;
        return this;
    }

    public UserProfile setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
        return this;
    }

    public UserProfile setRating(Float rating) {
        this.rating = rating;
        return this;
    }
    
    public UserProfile setRatingsNumber(Integer ratingsNumber) {
        this.ratingsNumber = ratingsNumber;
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

    public UserProfile setUserAccountProvider(String userAccountProvider) {
        this.userAccountProvider = userAccountProvider;
        return this;
    }

    public UserProfile setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserProfile setUserToken(String userToken) {
        this.userToken = userToken;
        return this;
    }

    /**
     * Delegates copying to the base clone and casts back, so callers get a UserProfile without
     * casting themselves.
     */
    @Override
    public UserProfile clone() {
        return (UserProfile) super.clone();
    }

    // GETTERS

    public String getAgeRange() {
        return this.ageRange;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getGender() {
        return this.gender;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getPreferredLanguage() {
        return this.preferredLanguage;
    }

    public String getProfileUrl() {
        return this.profileUrl;
    }

    public Float getRating() {
        return this.rating;
    }

    public Integer getRatingsNumber() {
        return this.ratingsNumber;
    }

    public String getSalutation() {
        return this.salutation;
    }

    public String getUserAccountName() {
        return this.userAccountName;
    }

    public String getUserAccountProvider() {
        return this.userAccountProvider;
    }
}
