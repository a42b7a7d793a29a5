/*
 * Holds a point as four separate Double values, lat, lon, latRad and lonRad, each bound to the
 * JSON key of its own name. No setter derives one value from another, so setting one leaves the
 * other three unchanged.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class GeoPoint
  extends GenericJson
{
  @Key
  private Double lat;
  @Key
  private Double latRad;
  @Key
  private Double lon;
  @Key
  private Double lonRad;
  
  @Override
  public GeoPoint clone()
  {
    return (GeoPoint)super.clone();
  }
  
  public Double getLat()
  {
    return this.lat;
  }
  
  public Double getLatRad()
  {
    return this.latRad;
  }
  
  public Double getLon()
  {
    return this.lon;
  }
  
  public Double getLonRad()
  {
    return this.lonRad;
  }
  
  @Override
  public GeoPoint set(String paramString, Object paramObject)
  {
    return (GeoPoint)super.set(paramString, paramObject);
  }
  
  /**
   * Returns this, so setLat(a).setLon(b) builds a point in one expression.
   */
  public GeoPoint setLat(Double paramDouble)
  {
    this.lat = paramDouble;
    return this;
  }
  
  public GeoPoint setLatRad(Double paramDouble)
  {
    this.latRad = paramDouble;
    return this;
  }
  
  public GeoPoint setLon(Double paramDouble)
  {
    this.lon = paramDouble;
    return this;
  }
  
  public GeoPoint setLonRad(Double paramDouble)
  {
    this.lonRad = paramDouble;
    return this;
  }
}
