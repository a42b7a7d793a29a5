/*
 * Holds two Integer counters and a Long drideid, each parsed from the JSON key of its own name.
 * drideid is marked @JsonString, so its JSON form is a quoted string while the Java field stays a
 * Long.
 */
package com.symebex.model.trip.ride;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class MatchCounters
  extends GenericJson
{
  @Key
  private Integer acceptedMatchesCntr;
  @JsonString
  @Key
  private Long drideid;
  @Key
  private Integer ratedMatchesCntr;
  
  @Override
  public MatchCounters clone()
  {
    return (MatchCounters)super.clone();
  }
  
  public Integer getAcceptedMatchesCntr()
  {
    return this.acceptedMatchesCntr;
  }
  
  public Integer getRatedMatchesCntr()
  {
    return this.ratedMatchesCntr;
  }
  
  @Override
  public MatchCounters set(String paramString, Object paramObject)
  {
    return (MatchCounters)super.set(paramString, paramObject);
  }
}
