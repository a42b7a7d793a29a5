package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Carries two optional Boolean flags bound by name to JSON keys. A missing flag stays null, and
 * the overrides only narrow the return types of clone and set.
 */
public final class RideFilter
  extends GenericJson
{
  @Key
  private Boolean smoker;
  @Key
  private Boolean wifi;
  
  @Override
  public RideFilter clone()
  {
    return (RideFilter)super.clone();
  }
  
  @Override
  public RideFilter set(String paramString, Object paramObject)
  {
    return (RideFilter)super.set(paramString, paramObject);
  }
}
