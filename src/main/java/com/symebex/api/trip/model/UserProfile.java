/*
 * Holds a user profile read from or written to JSON by the Google HTTP client. Each @Key field
 * maps to the JSON key of the same name. The set and clone overrides keep the UserProfile type so
 * calls can be chained. Only the profile URL, rating and ratings count have getters.
 */
package com.symebex.api.trip.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class UserProfile extends GenericJson {
	@Key
	private String ageRange;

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

	@Override
	public UserProfile clone() {
		return (UserProfile) super.clone();
	}

	public String getProfileUrl() {
		return profileUrl;
	}
	
	public Float getRating() {
		return rating;
	}
	
	public Integer getRatingsNumber() {
		return ratingsNumber;
	}

	@Override
	public UserProfile set(String fieldName, Object value) {
		return (UserProfile) super.set(fieldName, value);
	}
}
