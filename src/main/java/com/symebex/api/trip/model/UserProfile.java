package com.symebex.api.trip.model;

import h.c.c.a.e.b;
import h.c.c.a.e.h_2;
import h.c.c.a.g.r;

/**
 * All fields are boxed types, so each can stay null when absent, which keeps it distinct from 0 or
 * an empty string.
 */
public final class UserProfile extends b {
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

	/**
	 * Overridden only to narrow the return type, so chained calls keep the UserProfile type
	 * without a cast.
	 */
	@Override
	public UserProfile e(String fieldName, Object value) {
		return (UserProfile) super.e(fieldName, value);
	}
}
