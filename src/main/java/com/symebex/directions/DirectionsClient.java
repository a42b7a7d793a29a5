/*
 * Fetches routes and time-zone ids from JSON web services over HTTP and keeps each answer in an
 * in-memory map by key. get builds the URL from the base (the system property or the default), the
 * service name and name/value pairs, and rejects any answer whose status is not OK. getRoute folds
 * the legs of the first route into one Route, while getTimeZoneId reads a single field. The maps
 * are read and written under the instance lock, but the HTTP call runs outside it, so concurrent
 * misses on one key each fetch and each store their result.
 */
package com.symebex.directions;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.symebex.geo.GeoMath;
import com.symebex.model.trip.ride.Bounds;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.model.trip.ride.Polyline;
import com.symebex.model.trip.ride.Route;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the Google Maps Directions and Time Zone web services (JSON over HTTP), building the
 * app's Route from a directions answer. Answers are cached until initCaches. The base URL comes
 * from the setting symebex.mapsApiUrl (a Java system property).
 */
public class DirectionsClient {
    private static final String MAPS_API_URL = "https://maps.googleapis.com/maps/api/";
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static DirectionsClient instance;

    /**
     * Every request gets the Gson-backed JSON parser that parseAs in get relies on.
     */
    private final HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory(
            request -> request.setParser(new JsonObjectParser(JSON)));
    private Map<String, Route> routeCache;
    private Map<String, String> timeZoneCache;

    private DirectionsClient() {
        initCaches();
    }

    public static synchronized DirectionsClient getInstance() {
        if (instance == null) {
            instance = new DirectionsClient();
        }
        return instance;
    }

    /**
     * Replaces both maps instead of clearing them, which drops every cached route and time zone.
     */
    public synchronized void initCaches() {
        routeCache = new HashMap<>();
        timeZoneCache = new HashMap<>();
    }

    private GenericJson get(String service, String... parameters) throws IOException {
        GenericUrl url = new GenericUrl(System.getProperty("symebex.mapsApiUrl", MAPS_API_URL) + service + "/json");
        // Parameters are read as name, value pairs, so callers pass an even count.
        for (int i = 0; i < parameters.length; i += 2) {
            url.set(parameters[i], parameters[i + 1]);
        }
        GenericJson answer = requestFactory.buildGetRequest(url).execute().parseAs(GenericJson.class);
        // A readable answer whose status is anything other than OK becomes an IOException that
        // carries the status.
        if (!"OK".equals(answer.get("status"))) {
            throw new IOException(service + " service answered " + answer.get("status"));
        }
        return answer;
    }

    /** The route from origin through the waypoints to destination, each given as "lat,lng". */
    public Route getRoute(String origin, String destination, String... waypoints) throws IOException {
        // Key example: origin "1,2" and destination "3,4" with no waypoints give "1,2|3,4|";
        // adding waypoint "5,6" gives "1,2|3,4|5,6".
        String key = origin + "|" + destination + "|" + String.join("|", waypoints);
        synchronized (this) {
            if (routeCache.containsKey(key)) {
                // Hands out a clone of the cached entry rather than the entry itself.
                return routeCache.get(key).clone();
            }
        }
        GenericJson answer = waypoints.length == 0
                ? get("directions", "origin", origin, "destination", destination)
                : get("directions", "origin", origin, "destination", destination, "waypoints", String.join("|", waypoints));
        // Only the first route of the answer is used.
        Map<?, ?> first = (Map<?, ?>) ((List<?>) answer.get("routes")).get(0);
        List<?> legs = (List<?>) first.get("legs");
        Route route = new Route();
        int distance = 0;
        int duration = 0;
        List<Double> viaLocations = new ArrayList<>();
        // Distances and durations are summed over all legs. The start of each leg after the first
        // is a waypoint, stored in viaLocations as a flat lat, lon list. For example, legs of 1200
        // m and 800 m give a distance of 2000 and one via point.
        for (int i = 0; i < legs.size(); i++) {
            Map<?, ?> leg = (Map<?, ?>) legs.get(i);
            distance += number(((Map<?, ?>) leg.get("distance")).get("value")).intValue();
            duration += number(((Map<?, ?>) leg.get("duration")).get("value")).intValue();
            if (i == 0) {
                route.setStartLocation(point(leg.get("start_location")));
                route.setStartAddress((String) leg.get("start_address"));
            } else {
                GeoPoint via = point(leg.get("start_location"));
                viaLocations.add(via.getLat());
                viaLocations.add(via.getLon());
            }
            // A single leg is both the first and the last, so it sets the start and the end.
            if (i == legs.size() - 1) {
                route.setEndLocation(point(leg.get("end_location")));
                route.setEndAddress((String) leg.get("end_address"));
            }
        }
        Map<?, ?> bounds = (Map<?, ?>) first.get("bounds");
        route.setBounds(new Bounds().setNortheast(point(bounds.get("northeast"))).setSouthwest(point(bounds.get("southwest"))));
        route.setPolyline(new Polyline().setValue((String) ((Map<?, ?>) first.get("overview_polyline")).get("points")));
        route.setDistance(distance);
        route.setDuration(duration);
        route.setCopyrights((String) first.get("copyrights"));
        List<String> warnings = new ArrayList<>();
        // If the answer has no warnings, the route gets an empty list.
        if (first.get("warnings") != null) {
            for (Object warning : (List<?>) first.get("warnings")) {
                warnings.add(String.valueOf(warning));
            }
        }
        route.setWarnings(warnings);
        route.setViaLocations(viaLocations);
        synchronized (this) {
            // The cache keeps a clone, and the caller gets the route built here.
            routeCache.put(key, route.clone());
        }
        return route;
    }

    /** The id of the time zone at lat/lng, such as "Europe/Berlin". */
    public String getTimeZoneId(double lat, double lng) throws IOException {
        // The coordinates joined by a comma serve as both the cache key and the location
        // parameter, for example "52.5,13.4".
        String key = lat + "," + lng;
        synchronized (this) {
            if (timeZoneCache.containsKey(key)) {
                return timeZoneCache.get(key);
            }
        }
        // The timestamp is the current time in whole seconds since the epoch.
        String timeZoneId = (String) get("timezone", "location", key,
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000L)).get("timeZoneId");
        synchronized (this) {
            timeZoneCache.put(key, timeZoneId);
        }
        return timeZoneId;
    }

    private static Number number(Object value) {
        // A value that was not parsed as a number is read through its string form; for example,
        // "1200" becomes a BigDecimal.
        return value instanceof Number ? (Number) value : new BigDecimal(String.valueOf(value));
    }

    private static GeoPoint point(Object location) {
        Map<?, ?> latLng = (Map<?, ?>) location;
        return GeoMath.createPoint(number(latLng.get("lat")).doubleValue(), number(latLng.get("lng")).doubleValue(), false);
    }
}
