package com.symebex;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Ride;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes the app's models (and lists of them) as JSON and reads them back, through the same JSON
 * library as the endpoints. A TripWrapper is written as the JSON of the trip it wraps.
 */
public class DrideSerializer {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

    public String serialize(Object value) throws IOException {
        if (value instanceof TripWrapper) {
            return JSON.toString(unwrap((TripWrapper) value));
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(item instanceof TripWrapper ? unwrap((TripWrapper) item) : item);
            }
            return JSON.toString(items);
        }
        return JSON.toString(value);
    }

    private static Object unwrap(TripWrapper trip) {
        return trip.isRequest() ? trip.getRequest() : trip.getTrip();
    }

    public <T> T deserialize(String json, Class<T> type) throws IOException {
        return JSON.fromString(json, type);
    }

    /** Reads a JSON array into the given list. */
    public <T> void deserializeList(String json, List<T> into, Class<T> type) throws IOException {
        JSON.createJsonParser(json).parseArray(into, type);
    }

    public List<TripWrapper> readTrips(String json) throws IOException {
        List<Drive> trips = new ArrayList<>();
        deserializeList(json, trips, Drive.class);
        return TripWrapper.fromTrips(trips);
    }

    public List<TripWrapper> readRequests(String json) throws IOException {
        List<Ride> requests = new ArrayList<>();
        deserializeList(json, requests, Ride.class);
        return TripWrapper.fromRequests(requests);
    }
}
