/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): answers the Graph paths the app asks for from the logged-in user (/me, /me/groups, /{group}/events, POST /{group}/feed).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod method;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * In this stub the answer is built at once, on the calling thread, from the current Profile
     * with no network call, and executeAsync returns nothing; the SDK's executeAsync sends the
     * request in the background and returns a GraphRequestAsyncTask. Only the callback still
     * arrives through the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        Profile user = Profile.getCurrentProfile();
        if (accessToken == null || user == null || !accessToken.getUserId().equals(user.getId())) {
            return new GraphResponse(null, new FacebookRequestError(190, "Not logged in"));
        }
        try {
            JSONArray groups = user.getData().optJSONArray("groups");
            String[] parts = graphPath.replaceAll("^/+", "").split("/");
            if (method == HttpMethod.GET && graphPath.matches("/?me/?")) {
                JSONObject me = new JSONObject(user.getData().toString());
                me.remove("groups");
                return new GraphResponse(me, null);
            }
            if (method == HttpMethod.GET && graphPath.matches("/?me/groups/?")) {
                return new GraphResponse(new JSONObject().put("data", groups == null ? new JSONArray() : groups), null);
            }
            if (parts.length == 2 && groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    if (parts[0].equals(groups.getJSONObject(i).optString("id"))) {
                        if (method == HttpMethod.GET && "events".equals(parts[1])) {
                            return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
                        }
                        if (method == HttpMethod.POST && "feed".equals(parts[1]) && parameters.getString("message") != null) {
                            return new GraphResponse(new JSONObject().put("id", parts[0] + "_" + System.currentTimeMillis()), null);
                        }
                    }
                }
            }
            return new GraphResponse(null, new FacebookRequestError(100, "Unsupported request: " + method + " " + graphPath));
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
        }
    }
}
