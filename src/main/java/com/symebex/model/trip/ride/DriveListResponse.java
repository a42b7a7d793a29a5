/*
 * Holds one page of Drive values in items together with the nextPageToken string. The JSON parser
 * fills both from the keys of the same names.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class DriveListResponse
  extends GenericJson
{
  @Key
  private List<Drive> items;
  @Key
  private String nextPageToken;
  
  // Keeps the item class referenced so the shrinker does not strip it
  static
  {
    // Data.nullOf returns the library's per-class null placeholder, and the result is discarded
    // here.
    Data.nullOf(Drive.class);
  }
  
  @Override
  public DriveListResponse clone()
  {
    return (DriveListResponse)super.clone();
  }
  
  /**
   * Returns the parsed list itself, or null when the response had no items key.
   */
  public List<Drive> getItems()
  {
    return this.items;
  }
  
  @Override
  public DriveListResponse set(String paramString, Object paramObject)
  {
    return (DriveListResponse)super.set(paramString, paramObject);
  }
}
