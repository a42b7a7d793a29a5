/*
 * Holds one position report: coordinates, accuracy, bearing and an Integer time, filled from JSON
 * by the parser. It has getters only, so code that builds one writes fields through the inherited
 * set with the key name, such as set("lat", 1.5), where 1.5 boxes to Double.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class LocationUpdate
  extends GenericJson
{
  @Key
  private Float accuracy;
  @Key
  private Float bearing;
  @Key
  private Double lat;
  @Key
  private Double lon;
  @Key
  private Integer time;
  
  @Override
  public LocationUpdate clone()
  {
    return (LocationUpdate)super.clone();
  }
  
  public Float getAccuracy()
  {
    return this.accuracy;
  }
  
  public Float getBearing()
  {
    return this.bearing;
  }
  
  public Double getLat()
  {
    return this.lat;
  }
  
  public Double getLon()
  {
    return this.lon;
  }
  
  public Integer getTime()
  {
    return this.time;
  }
  
  @Override
  public LocationUpdate set(String paramString, Object paramObject)
  {
    return (LocationUpdate)super.set(paramString, paramObject);
  }
}
