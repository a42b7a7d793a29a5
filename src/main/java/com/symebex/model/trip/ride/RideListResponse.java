/*
 * Holds one page of Ride values in items together with the nextPageToken string. The JSON parser
 * fills both from the keys of the same names.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class RideListResponse
  extends GenericJson
{
  @Key
  private List<Ride> items;
  @Key
  private String nextPageToken;
  
  // Keeps the item class referenced so the shrinker does not strip it
  static
  {
    // Data.nullOf returns the library's per-class null placeholder, and the returned value is
    // discarded.
    Data.nullOf(Ride.class);
  }
  
  @Override
  public RideListResponse clone()
  {
    return (RideListResponse)super.clone();
  }
  
  /**
   * Returns the parsed list itself, or null when the response had no items key.
   */
  public List<Ride> getItems()
  {
    return this.items;
  }
  
  @Override
  public RideListResponse set(String paramString, Object paramObject)
  {
    return (RideListResponse)super.set(paramString, paramObject);
  }
}
