/*
 * Holds the two GeoPoint corners of a box as a JSON object, nested in Route, Drive and Ride.
 * GenericJson binds each @Key field to the JSON key of the same name, and each setter returns this
 * so calls can be chained.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Bounds
  extends GenericJson
{
  @Key
  private GeoPoint northeast;
  @Key
  private GeoPoint southwest;
  
  @Override
  public Bounds clone()
  {
    return (Bounds)super.clone();
  }
  
  public GeoPoint getNortheast()
  {
    return this.northeast;
  }
  
  public GeoPoint getSouthwest()
  {
    return this.southwest;
  }
  
  @Override
  public Bounds set(String paramString, Object paramObject)
  {
    return (Bounds)super.set(paramString, paramObject);
  }
  
  public Bounds setNortheast(GeoPoint paramGeoPoint)
  {
    this.northeast = paramGeoPoint;
    return this;
  }
  
  public Bounds setSouthwest(GeoPoint paramGeoPoint)
  {
    this.southwest = paramGeoPoint;
    return this;
  }
}
