/*
 * Pairs one Drive with one Ride and adds pickup and drop points, a pickup time, a LocationUpdate
 * for each party, ratings, meeting and message counters, and a state string. GenericJson binds
 * every field by name to a JSON key, and the three Long fields marked @JsonString are written as
 * quoted strings. Setters return this for chaining. Fields such as driverLocation, riderLocation,
 * relevance and the message totals have getters only, so their values come from parsing or from
 * set with the key name.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Match
  extends GenericJson
{
  /**
   * Written to JSON as a quoted string, so 1700 goes out as "1700".
   */
  @JsonString
  @Key
  private Long creationTime;
  @Key
  private String currency;
  @Key
  private Drive drive;
  @Key
  private LocationUpdate driverLocation;
  @Key
  private Integer driverMeetingCounter;
  @Key
  private Float driversRating;
  @Key
  private String dropAddress;
  @Key
  private GeoPoint dropLocation;
  @JsonString
  @Key
  private Long id;
  @Key
  private Integer nextLocationUpdateIn;
  /**
   * The JSON key is the field name, pickUpTime with a capital U, unlike pickupAddress, so renaming
   * the field changes the key on the wire.
   */
  @Key
  private Integer pickUpTime;
  @Key
  private String pickupAddress;
  @Key
  private GeoPoint pickupLocation;
  @Key
  private String pickupLocationTimeZone;
  @JsonString
  @Key
  private Long previouslyRatedRideMatchId;
  @Key
  private Float previouslyRatedRideRating;
  @Key
  private Double pricePer100Km;
  @Key
  private Integer relevance;
  @Key
  private Ride ride;
  @Key
  private LocationUpdate riderLocation;
  @Key
  private Integer riderMeetingCounter;
  @Key
  private Float ridersRating;
  /**
   * A free-form string; nothing here checks its value, so any text the server sends is stored as
   * it is.
   */
  @Key
  private String state;
  @Key
  private Integer totalMessagesForRecipient;
  @Key
  private Integer unreadMessagesByRecipient;
  
  /**
   * Returns the Long parsed from its string form, or null when the key was absent.
   */
  public Long getPreviouslyRatedRideMatchId()
  {
    return this.previouslyRatedRideMatchId;
  }
  
  public Float getPreviouslyRatedRideRating()
  {
    return this.previouslyRatedRideRating;
  }
  
  public Double getPricePer100Km()
  {
    return this.pricePer100Km;
  }
  
  public Integer getRelevance()
  {
    return this.relevance;
  }
  
  public Ride getRide()
  {
    return this.ride;
  }
  
  public LocationUpdate getRiderLocation()
  {
    return this.riderLocation;
  }
  
  public Float getRidersRating()
  {
    return this.ridersRating;
  }
  
  public String getState()
  {
    return this.state;
  }
  
  public Integer getTotalMessagesForRecipient()
  {
    return this.totalMessagesForRecipient;
  }
  
  public Integer getUnreadMessagesByRecipient()
  {
    return this.unreadMessagesByRecipient;
  }
  
  @Override
  public Match set(String paramString, Object paramObject)
  {
    return (Match)super.set(paramString, paramObject);
  }
  
  public Match setCurrency(String paramString)
  {
    this.currency = paramString;
    return this;
  }
  
  /**
   * Stores the reference, so later changes to that Drive show through this Match.
   */
  public Match setDrive(Drive paramDrive)
  {
    this.drive = paramDrive;
    return this;
  }
  
  public Match setDriversRating(Float paramFloat)
  {
    this.driversRating = paramFloat;
    return this;
  }
  
  public Match setDropAddress(String paramString)
  {
    this.dropAddress = paramString;
    return this;
  }
  
  public Match setDropLocation(GeoPoint paramGeoPoint)
  {
    this.dropLocation = paramGeoPoint;
    return this;
  }
  
  public Match setPickUpTime(Integer paramInteger)
  {
    this.pickUpTime = paramInteger;
    return this;
  }
  
  public Match setPickupAddress(String paramString)
  {
    this.pickupAddress = paramString;
    return this;
  }
  
  public Match setPickupLocation(GeoPoint paramGeoPoint)
  {
    this.pickupLocation = paramGeoPoint;
    return this;
  }
  
  public Match setPickupLocationTimeZone(String paramString)
  {
    this.pickupLocationTimeZone = paramString;
    return this;
  }
  
  public Match setPricePer100Km(Double paramDouble)
  {
    this.pricePer100Km = paramDouble;
    return this;
  }
  
  /**
   * Same reference semantics as setDrive: the Ride is shared, not copied.
   */
  public Match setRide(Ride paramRide)
  {
    this.ride = paramRide;
    return this;
  }
  
  public Match setRidersRating(Float paramFloat)
  {
    this.ridersRating = paramFloat;
    return this;
  }
  
  public Match setState(String paramString)
  {
    this.state = paramString;
    return this;
  }
  
  public Match setUnreadMessagesByRecipient(Integer paramInteger)
  {
    this.unreadMessagesByRecipient = paramInteger;
    return this;
  }
  
  /**
   * GenericData.clone copies nested GenericJson values such as drive, ride and the GeoPoints, so
   * editing the clone's nested objects leaves the original untouched.
   */
  @Override
  public Match clone()
  {
    return (Match)super.clone();
  }
  
  public String getCurrency()
  {
    return this.currency;
  }
  
  /**
   * Returns the held object itself, so edits made through it change this Match.
   */
  public Drive getDrive()
  {
    return this.drive;
  }
  
  public LocationUpdate getDriverLocation()
  {
    return this.driverLocation;
  }
  
  public Float getDriversRating()
  {
    return this.driversRating;
  }
  
  public String getDropAddress()
  {
    return this.dropAddress;
  }
  
  public GeoPoint getDropLocation()
  {
    return this.dropLocation;
  }
  
  public Long getId()
  {
    return this.id;
  }
  
  public Integer getNextLocationUpdateIn()
  {
    return this.nextLocationUpdateIn;
  }
  
  public Integer getPickUpTime()
  {
    return this.pickUpTime;
  }
  
  public String getPickupAddress()
  {
    return this.pickupAddress;
  }
  
  public GeoPoint getPickupLocation()
  {
    return this.pickupLocation;
  }
}
