/*
 * Holds one page of Match values in items together with its nextPageToken string, both filled by
 * the parser. getItems returns the stored list, or null when the key was absent.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class MatchListResponse
  extends GenericJson
{
  @Key
  private List<Match> items;
  @Key
  private String nextPageToken;
  
  @Override
  public MatchListResponse clone()
  {
    return (MatchListResponse)super.clone();
  }
  
  public List<Match> getItems()
  {
    return this.items;
  }
  
  @Override
  public MatchListResponse set(String paramString, Object paramObject)
  {
    return (MatchListResponse)super.set(paramString, paramObject);
  }
}
