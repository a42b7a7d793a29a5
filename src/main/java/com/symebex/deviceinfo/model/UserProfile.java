/*
 * Holds a user profile as a JSON object, used as the owner inside DeviceInfo and filled or read
 * through its @Key fields by the JSON library. Setters return this for chaining. Only rating and
 * ratingsNumber have getters, so other values are read through the map access inherited from
 * GenericJson.
 */
package com.symebex.deviceinfo.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class UserProfile extends com.google.api.client.json.GenericJson {
    @Key
    private String ageRange;
    /**
     * Sent and parsed as a JSON string, like id, importTime and lastSignInTime below, so a
     * creationTime of 1000 appears as "1000".
     */
    @JsonString
    @Key
    private Long creationTime;
    @Key
    private String displayName;
    @Key
    private String gender;
    @JsonString
    @Key
    private Long id;
    @Key
    private String imageUrl;
    @JsonString
    @Key
    private Long importTime;
    @JsonString
    @Key
    private Long lastSignInTime;
    @Key
    private String preferredLanguage;
    @Key
    private String profileUrl;
    /**
     * rating and ratingsNumber are plain JSON numbers, unlike the string-encoded Longs, and both
     * stay null when a response omits them.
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
    /**
     * Has no setter, so it is filled only from parsed data or through set with the name userToken.
     * creationTime, id, importTime and lastSignInTime are in the same position.
     */
    @Key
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

    public Float getRating() {
        return this.rating;
    }

    public Integer getRatingsNumber() {
        return this.ratingsNumber;
    }

    /**
     * Sets a field by its JSON key name and keeps the UserProfile type for chaining.
     */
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
