/*
 * Describes a path as a JSON object: start and end addresses and points, a Bounds box, a Polyline,
 * distance and duration, via lists and warnings. Every field binds by name to a JSON key. Each
 * setter assigns and returns this, so a route can be built in one chained expression and then
 * attached through setRoute on a Drive or Ride. Every getter returns the stored reference, not a
 * copy.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class Route
  extends GenericJson
{
  @Key
  private Bounds bounds;
  @Key
  private String copyrights;
  @Key
  private Integer distance;
  @Key
  private Integer duration;
  @Key
  private String endAddress;
  @Key
  private GeoPoint endLocation;
  @Key
  private Polyline polyline;
  @Key
  private String startAddress;
  @Key
  private GeoPoint startLocation;
  @Key
  private String startLocationTimeZone;
  @Key
  private List<String> viaAddresses;
  /**
   * A flat list of Double values rather than GeoPoint objects; nothing here checks its length.
   */
  @Key
  private List<Double> viaLocations;
  @Key
  private List<String> warnings;
  
  public List<Double> getViaLocations()
  {
    return this.viaLocations;
  }
  
  public List<String> getWarnings()
  {
    return this.warnings;
  }
  
  @Override
  public Route set(String paramString, Object paramObject)
  {
    return (Route)super.set(paramString, paramObject);
  }
  
  public Route setBounds(Bounds paramBounds)
  {
    this.bounds = paramBounds;
    return this;
  }
  
  public Route setCopyrights(String paramString)
  {
    this.copyrights = paramString;
    return this;
  }
  
  /**
   * Boxed, so leaving it unset keeps the key out of the serialized JSON instead of writing 0.
   */
  public Route setDistance(Integer paramInteger)
  {
    this.distance = paramInteger;
    return this;
  }
  
  public Route setDuration(Integer paramInteger)
  {
    this.duration = paramInteger;
    return this;
  }
  
  public Route setEndAddress(String paramString)
  {
    this.endAddress = paramString;
    return this;
  }
  
  public Route setEndLocation(GeoPoint paramGeoPoint)
  {
    this.endLocation = paramGeoPoint;
    return this;
  }
  
  public Route setPolyline(Polyline paramPolyline)
  {
    this.polyline = paramPolyline;
    return this;
  }
  
  public Route setStartAddress(String paramString)
  {
    this.startAddress = paramString;
    return this;
  }
  
  public Route setStartLocation(GeoPoint paramGeoPoint)
  {
    this.startLocation = paramGeoPoint;
    return this;
  }
  
  public Route setStartLocationTimeZone(String paramString)
  {
    this.startLocationTimeZone = paramString;
    return this;
  }
  
  /**
   * Stores the caller's list itself, so adding to that list later also changes this Route's JSON
   * output.
   */
  public Route setViaAddresses(List<String> paramList)
  {
    this.viaAddresses = paramList;
    return this;
  }
  
  public Route setViaLocations(List<Double> paramList)
  {
    this.viaLocations = paramList;
    return this;
  }
  
  public Route setWarnings(List<String> paramList)
  {
    this.warnings = paramList;
    return this;
  }
  
  /**
   * GenericData.clone copies nested values such as bounds, polyline and the GeoPoints, so the copy
   * can be edited without touching the original.
   */
  @Override
  public Route clone()
  {
    return (Route)super.clone();
  }
  
  public Bounds getBounds()
  {
    return this.bounds;
  }
  
  public String getCopyrights()
  {
    return this.copyrights;
  }
  
  public Integer getDistance()
  {
    return this.distance;
  }
  
  public Integer getDuration()
  {
    return this.duration;
  }
  
  public String getEndAddress()
  {
    return this.endAddress;
  }
  
  public GeoPoint getEndLocation()
  {
    return this.endLocation;
  }
  
  public Polyline getPolyline()
  {
    return this.polyline;
  }
  
  public String getStartAddress()
  {
    return this.startAddress;
  }
  
  public GeoPoint getStartLocation()
  {
    return this.startLocation;
  }
  
  public String getStartLocationTimeZone()
  {
    return this.startLocationTimeZone;
  }
  
  public List<String> getViaAddresses()
  {
    return this.viaAddresses;
  }
}
