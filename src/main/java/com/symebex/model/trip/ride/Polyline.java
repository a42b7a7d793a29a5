/*
 * Wraps a single string under the JSON key value. The string is stored and returned unchanged, and
 * setValue returns this for chaining.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Polyline
  extends GenericJson
{
  @Key
  private String value;
  
  @Override
  public Polyline clone()
  {
    return (Polyline)super.clone();
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  @Override
  public Polyline set(String paramString, Object paramObject)
  {
    return (Polyline)super.set(paramString, paramObject);
  }
  
  public Polyline setValue(String paramString)
  {
    this.value = paramString;
    return this;
  }
}
