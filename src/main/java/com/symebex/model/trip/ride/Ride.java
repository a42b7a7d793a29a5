/*
 * Holds one ride record with the same JSON keys as Drive, except that filter is a RideFilter.
 * GenericJson binds each field to the key of its name. Setters assign and return this, so a ride
 * is built by chaining, and getters return stored references or null for keys never set or parsed.
 * The top-level route keys, such as bounds, polyline and startLocation, sit beside the nested
 * route object, and nothing here keeps them equal.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import com.symebex.api.trip.model.UserProfile;

import java.util.List;

public final class Ride
  extends GenericJson
{
  @Key
  private UserProfile author;
  @Key
  private String authorAccountName;
  @Key
  private String authorAccountProvider;
  @Key
  private String authorName;
  @Key
  private String authorUserId;
  @Key
  private Bounds bounds;
  @Key
  private String comment;
  @Key
  private String copyrights;
  @JsonString
  @Key
  private Long creationTime;
  @Key
  private String currency;
  @Key
  private Integer distance;
  @Key
  private Integer duration;
  @Key
  private String endAddress;
  @Key
  private GeoPoint endLocation;
  @Key
  private Integer endTimeMax;
  @Key
  private RideFilter filter;
  @Key
  private String groupId;
  @JsonString
  @Key
  private Long id;
  @Key
  private String importFbGroupDescription;
  @Key
  private String importFbGroupId;
  @Key
  private String importFbGroupName;
  @Key
  private String importMessage;
  @Key
  private String importPostId;
  @JsonString
  @Key
  private Long importTime;
  /**
   * Null when the key is missing, so test it with Boolean.TRUE.equals rather than unboxing it.
   */
  @Key
  private Boolean justImported;
  @JsonString
  @Key
  private Long modificationTime;
  @Key
  private Integer passengers;
  @Key
  private Polyline polyline;
  @Key
  private Double price;
  @Key
  private Integer relTolerance;
  @Key
  private String repeatDayScheme;
  @Key
  private Integer repeatUntilTime;
  @Key
  private Route route;
  @Key
  private Boolean shared;
  @Key
  private String startAddress;
  @Key
  private GeoPoint startLocation;
  @Key
  private String startLocationTimeZone;
  @Key
  private String startTimeLexically;
  @Key
  private Integer startTimeMax;
  @Key
  private Integer startTimeMin;
  /**
   * Readers reach this list through the inherited get with the key "warnings".
   */
  @Key
  private List<String> warnings;
  
  public String getImportFbGroupId()
  {
    return this.importFbGroupId;
  }
  
  public String getImportFbGroupName()
  {
    return this.importFbGroupName;
  }
  
  public Boolean getJustImported()
  {
    return this.justImported;
  }
  
  public Long getImportTime()
  {
    return this.importTime;
  }
  
  public Long getModificationTime()
  {
    return this.modificationTime;
  }
  
  public Integer getPassengers()
  {
    return this.passengers;
  }
  
  public Double getPrice()
  {
    return this.price;
  }
  
  public String getRepeatDayScheme()
  {
    return this.repeatDayScheme;
  }
  
  public Integer getRepeatUntilTime()
  {
    return this.repeatUntilTime;
  }
  
  public Route getRoute()
  {
    return this.route;
  }
  
  public Boolean getShared()
  {
    return this.shared;
  }
  
  public String getStartTimeLexically()
  {
    return this.startTimeLexically;
  }
  
  public Integer getStartTimeMax()
  {
    return this.startTimeMax;
  }
  
  public Integer getStartTimeMin()
  {
    return this.startTimeMin;
  }
  
  @Override
  public Ride set(String paramString, Object paramObject)
  {
    return (Ride)super.set(paramString, paramObject);
  }
  
  public Ride setAuthorAccountName(String paramString)
  {
    this.authorAccountName = paramString;
    return this;
  }
  
  public Ride setAuthorAccountProvider(String paramString)
  {
    this.authorAccountProvider = paramString;
    return this;
  }
  
  public Ride setAuthorName(String paramString)
  {
    this.authorName = paramString;
    return this;
  }
  
  public Ride setAuthorUserId(String paramString)
  {
    this.authorUserId = paramString;
    return this;
  }
  
  public Ride setComment(String paramString)
  {
    this.comment = paramString;
    return this;
  }
  
  public Ride setCopyrights(String paramString)
  {
    this.copyrights = paramString;
    return this;
  }
  
  public Ride setCreationTime(Long paramLong)
  {
    this.creationTime = paramLong;
    return this;
  }
  
  public Ride setCurrency(String paramString)
  {
    this.currency = paramString;
    return this;
  }
  
  /**
   * Accepts only RideFilter; DriveFilter is a separate type with the same keys and cannot be
   * passed here.
   */
  public Ride setFilter(RideFilter paramRideFilter)
  {
    this.filter = paramRideFilter;
    return this;
  }
  
  public Ride setGroupId(String paramString)
  {
    this.groupId = paramString;
    return this;
  }
  
  public Ride setId(Long paramLong)
  {
    this.id = paramLong;
    return this;
  }
  
  public Ride setPassengers(Integer paramInteger)
  {
    this.passengers = paramInteger;
    return this;
  }
  
  public Ride setPrice(Double paramDouble)
  {
    this.price = paramDouble;
    return this;
  }
  
  public Ride setRelTolerance(Integer paramInteger)
  {
    this.relTolerance = paramInteger;
    return this;
  }
  
  public Ride setRepeatDayScheme(String paramString)
  {
    this.repeatDayScheme = paramString;
    return this;
  }
  
  public Ride setRepeatUntilTime(Integer paramInteger)
  {
    this.repeatUntilTime = paramInteger;
    return this;
  }
  
  /**
   * Keeps a reference to the Route; the top-level start, end and bounds keys are not filled from
   * it.
   */
  public Ride setRoute(Route paramRoute)
  {
    this.route = paramRoute;
    return this;
  }
  
  public Ride setShared(Boolean paramBoolean)
  {
    this.shared = paramBoolean;
    return this;
  }
  
  public Ride setStartLocationTimeZone(String paramString)
  {
    this.startLocationTimeZone = paramString;
    return this;
  }
  
  /**
   * GenericData.clone copies nested GenericJson values such as route, filter and the GeoPoints.
   * The cast holds because the copy keeps the runtime class Ride.
   */
  @Override
  public Ride clone()
  {
    return (Ride)super.clone();
  }
  
  public Ride setStartTimeMax(Integer paramInteger)
  {
    this.startTimeMax = paramInteger;
    return this;
  }
  
  public Ride setStartTimeMin(Integer paramInteger)
  {
    this.startTimeMin = paramInteger;
    return this;
  }
  
  public UserProfile getAuthor()
  {
    return this.author;
  }
  
  /**
   * Stores the caller's list itself, so later additions to it also appear in the serialized JSON.
   */
  public Ride setWarnings(List<String> paramList)
  {
    this.warnings = paramList;
    return this;
  }
  
  public String getAuthorAccountName()
  {
    return this.authorAccountName;
  }
  
  public String getAuthorAccountProvider()
  {
    return this.authorAccountProvider;
  }
  
  public String getAuthorName()
  {
    return this.authorName;
  }
  
  public String getAuthorUserId()
  {
    return this.authorUserId;
  }
  
  public String getComment()
  {
    return this.comment;
  }
  
  public Long getCreationTime()
  {
    return this.creationTime;
  }
  
  public String getCurrency()
  {
    return this.currency;
  }
  
  public Integer getEndTimeMax()
  {
    return this.endTimeMax;
  }
  
  /**
   * Returns the Long parsed from its quoted JSON form, or null when the key was absent.
   */
  public Long getId()
  {
    return this.id;
  }
  
  public String getImportFbGroupDescription()
  {
    return this.importFbGroupDescription;
  }
}
