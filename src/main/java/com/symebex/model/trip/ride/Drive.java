/*
 * Holds one drive record as a flat JSON object: author details, car, price and currency,
 * passengers, start and end points and addresses, time limits, repeat settings, import details, a
 * DriveFilter and a nested Route. Ride declares the same keys, with RideFilter in place of
 * DriveFilter. GenericJson binds each field by name to a JSON key. Setters assign a field and
 * return this, and getters return the stored value, which is null when the key was never set or
 * parsed. Keys such as bounds, polyline and endLocation exist both here and inside route, and no
 * code here copies values between the two.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import com.symebex.api.trip.model.UserProfile;

import java.util.List;

public final class Drive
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
  private String carColor;
  @Key
  private String carModel;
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
  private DriveFilter filter;
  @Key
  private String groupId;
  /**
   * Also written as a quoted string. Passing null to setId makes the serializer drop the key
   * instead of writing 0.
   */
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
   * Boxed, so it has three states: true, false, or null when the key is missing. Unboxing null in
   * a boolean test throws NullPointerException.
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
  
  /**
   * Returns null for a drive that was neither given an id nor parsed from JSON that carried one.
   */
  public Long getId()
  {
    return this.id;
  }
  
  public String getImportFbGroupDescription()
  {
    return this.importFbGroupDescription;
  }
  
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
  public Drive set(String paramString, Object paramObject)
  {
    return (Drive)super.set(paramString, paramObject);
  }
  
  public Drive setAuthorAccountName(String paramString)
  {
    this.authorAccountName = paramString;
    return this;
  }
  
  public Drive setAuthorAccountProvider(String paramString)
  {
    this.authorAccountProvider = paramString;
    return this;
  }
  
  public Drive setAuthorName(String paramString)
  {
    this.authorName = paramString;
    return this;
  }
  
  public Drive setAuthorUserId(String paramString)
  {
    this.authorUserId = paramString;
    return this;
  }
  
  public Drive setCarColor(String paramString)
  {
    this.carColor = paramString;
    return this;
  }
  
  public Drive setCarModel(String paramString)
  {
    this.carModel = paramString;
    return this;
  }
  
  public Drive setComment(String paramString)
  {
    this.comment = paramString;
    return this;
  }
  
  public Drive setCopyrights(String paramString)
  {
    this.copyrights = paramString;
    return this;
  }
  
  public Drive setCreationTime(Long paramLong)
  {
    this.creationTime = paramLong;
    return this;
  }
  
  public Drive setCurrency(String paramString)
  {
    this.currency = paramString;
    return this;
  }
  
  /**
   * Accepts only DriveFilter. Ride uses the separate RideFilter type, which has the same two keys.
   */
  public Drive setFilter(DriveFilter paramDriveFilter)
  {
    this.filter = paramDriveFilter;
    return this;
  }
  
  public Drive setGroupId(String paramString)
  {
    this.groupId = paramString;
    return this;
  }
  
  public Drive setId(Long paramLong)
  {
    this.id = paramLong;
    return this;
  }
  
  public Drive setPassengers(Integer paramInteger)
  {
    this.passengers = paramInteger;
    return this;
  }
  
  public Drive setPrice(Double paramDouble)
  {
    this.price = paramDouble;
    return this;
  }
  
  public Drive setRelTolerance(Integer paramInteger)
  {
    this.relTolerance = paramInteger;
    return this;
  }
  
  public Drive setRepeatDayScheme(String paramString)
  {
    this.repeatDayScheme = paramString;
    return this;
  }
  
  /**
   * GenericData.clone copies nested GenericJson values such as route and filter instead of sharing
   * them. The cast holds because the copy keeps the runtime class.
   */
  @Override
  public Drive clone()
  {
    return (Drive)super.clone();
  }
  
  public Drive setRepeatUntilTime(Integer paramInteger)
  {
    this.repeatUntilTime = paramInteger;
    return this;
  }
  
  /**
   * Stores the Route by reference, so later edits to that object show up here. The top-level
   * startLocation, bounds and similar keys are not filled from it.
   */
  public Drive setRoute(Route paramRoute)
  {
    this.route = paramRoute;
    return this;
  }
  
  public UserProfile getAuthor()
  {
    return this.author;
  }
  
  public Drive setShared(Boolean paramBoolean)
  {
    this.shared = paramBoolean;
    return this;
  }
  
  public String getAuthorAccountName()
  {
    return this.authorAccountName;
  }
  
  public Drive setStartLocationTimeZone(String paramString)
  {
    this.startLocationTimeZone = paramString;
    return this;
  }
  
  public String getAuthorAccountProvider()
  {
    return this.authorAccountProvider;
  }
  
  public Drive setStartTimeMax(Integer paramInteger)
  {
    this.startTimeMax = paramInteger;
    return this;
  }
  
  public String getAuthorName()
  {
    return this.authorName;
  }
  
  public Drive setStartTimeMin(Integer paramInteger)
  {
    this.startTimeMin = paramInteger;
    return this;
  }
  
  public String getAuthorUserId()
  {
    return this.authorUserId;
  }
  
  /**
   * Keeps the caller's list itself, so items added to it later also appear in the serialized
   * output.
   */
  public Drive setWarnings(List<String> paramList)
  {
    this.warnings = paramList;
    return this;
  }
  
  public String getCarColor()
  {
    return this.carColor;
  }
  
  public String getCarModel()
  {
    return this.carModel;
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
}
