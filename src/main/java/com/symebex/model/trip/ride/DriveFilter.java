/*
 * Carries two optional Boolean flags bound by name to JSON keys. A flag absent from the JSON stays
 * null, and the two overrides only narrow the return types of clone and set.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class DriveFilter
  extends GenericJson
{
  @Key
  private Boolean smoker;
  @Key
  private Boolean wifi;
  
  @Override
  public DriveFilter clone()
  {
    return (DriveFilter)super.clone();
  }
  
  @Override
  public DriveFilter set(String paramString, Object paramObject)
  {
    return (DriveFilter)super.set(paramString, paramObject);
  }
}
