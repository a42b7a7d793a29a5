/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): the answer to a Graph request.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT, PREVIOUS
    }

    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /** Every answer fits on one page. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return null;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : json) + "}";
    }
}
