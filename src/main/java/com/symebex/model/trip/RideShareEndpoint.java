/*
 * Builds a JSON client for a ride-sharing service, with one factory method per remote call over
 * rides, drives and matches. Each factory creates an inner request bound to this client, runs
 * initialize on it and returns it unsent. Callers may then set optional parameters and execute it.
 * Inserts and updates send a Ride, Drive or Match as the body, while reads, removals, listings and
 * updateLocation send no body and carry their inputs as query parameters. Required inputs are
 * checked in the request constructors, so a null fails before any request is handed back.
 */
package com.symebex.model.trip;

import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.DriveListResponse;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.MatchCounters;
import com.symebex.model.trip.ride.MatchListResponse;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.RideListResponse;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Key;

import java.io.IOException;

public class RideShareEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
    static {
        // Class loading fails with IllegalStateException unless google-api-client reports major
        // version 1 and minor 15 or later, so a mismatch shows up before any call is made.
        Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the drideendpoint library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // URLs are built from this root, the drideendpoint/7/ service path and each request's
            // path segment. The final false turns off the legacy data-wrapper, so bodies are plain
            // JSON objects.
            super(transport, jsonFactory, "https://backend.example/_ah/api/", "drideendpoint/7/", httpRequestInitializer, false);
            setBatchSuffix("batch");
        }

        public RideShareEndpoint build() {
            return new RideShareEndpoint(this);
        }

        /**
         * This override and those below only narrow the return type to Builder, so chained
         * configuration can still end in build.
         */
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        /**
         * Forwards to setBatchPath, which the constructor has already set to "batch".
         */
        public Builder setBatchSuffix(String batchSuffix) {
            super.setBatchPath(batchSuffix);
            return this;
        }

        @Override
        public Builder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setServicePath(String suffix) {
            return (Builder) super.setServicePath(suffix);
        }
    }

    /**
     * The base applies the Builder's GoogleClientRequestInitializer, if one was set, to each
     * request. Every factory below calls this before returning, so each returned request already
     * carries those settings.
     */
    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) throws IOException {
        super.initialize(request);
    }

    /**
     * The factories here and below follow one pattern: construct, initialize, then return without
     * executing. A failed required-parameter check in a constructor throws NullPointerException
     * before initialize runs.
     */
    public InsertMatch insertMatch(Match content) throws IOException {
        InsertMatch result = new InsertMatch(content);
        initialize(result);
        return result;
    }

    public InsertDrive insertDrive(Drive content) throws IOException {
        InsertDrive result = new InsertDrive(content);
        initialize(result);
        return result;
    }

    /**
     * A null id is rejected inside the GetDrive constructor, so no request object reaches the
     * caller.
     */
    public GetDrive getDrive(Long id) throws IOException {
        GetDrive result = new GetDrive(id);
        initialize(result);
        return result;
    }

    /**
     * Both removal factories give requests whose reply is parsed as MatchCounters rather than as
     * the removed item.
     */
    public RemoveRide removeRide(Long id) throws IOException {
        RemoveRide result = new RemoveRide(id);
        initialize(result);
        return result;
    }

    /**
     * Both arguments are required. Driver and rider positions are optional and are added to the
     * returned UpdateLocation through its setters before execute.
     */
    public UpdateLocation updateLocation(String androidId, Long matchId) throws IOException {
        UpdateLocation result = new UpdateLocation(androidId, matchId);
        initialize(result);
        return result;
    }

    /**
     * Only authorUserId is required. groupId and showHistorical are set on the returned ListRides,
     * and cursor and limit through set by name.
     */
    public ListRides listRides(String authorUserId) throws IOException {
        ListRides result = new ListRides(authorUserId);
        initialize(result);
        return result;
    }

    public RemoveDrive removeDrive(Long id) throws IOException {
        RemoveDrive result = new RemoveDrive(id);
        initialize(result);
        return result;
    }

    public ListDrives listDrives(String authorUserId) throws IOException {
        ListDrives result = new ListDrives(authorUserId);
        initialize(result);
        return result;
    }

    public GetMatch getMatch(Long id) throws IOException {
        GetMatch result = new GetMatch(id);
        initialize(result);
        return result;
    }

    public UpdateMatch updateMatch(Match content) throws IOException {
        UpdateMatch result = new UpdateMatch(content);
        initialize(result);
        return result;
    }

    public UpdateRide updateRide(Ride content) throws IOException {
        UpdateRide result = new UpdateRide(content);
        initialize(result);
        return result;
    }

    public InsertRide insertRide(Ride content) throws IOException {
        InsertRide result = new InsertRide(content);
        initialize(result);
        return result;
    }

    public UpdateDrive updateDrive(Drive content) throws IOException {
        UpdateDrive result = new UpdateDrive(content);
        initialize(result);
        return result;
    }

    /**
     * Example: listNearbyRides(47.6, -122.3, 500) yields a GET to listNearbyRides with lat=47.6,
     * lon=-122.3 and radius=500 in the query, plus groupId only if setGroupId is called.
     */
    public ListNearbyRides listNearbyRides(Double lat, Double lon, Integer radius) throws IOException {
        ListNearbyRides result = new ListNearbyRides(lat, lon, radius);
        initialize(result);
        return result;
    }

    /**
     * The only factory without required arguments, since every filter on ListMatches is optional.
     */
    public ListMatches listMatches() throws IOException {
        ListMatches result = new ListMatches();
        initialize(result);
        return result;
    }

    public ListNearbyDrives listNearbyDrives(Double lat, Double lon, Integer radius) throws IOException {
        ListNearbyDrives result = new ListNearbyDrives(lat, lon, radius);
        initialize(result);
        return result;
    }

    public GetRide getRide(Long id) throws IOException {
        GetRide result = new GetRide(id);
        initialize(result);
        return result;
    }

    /**
     * Package-private, so instances come only from Builder.build.
     */
    RideShareEndpoint(Builder builder) {
        super(builder);
    }

    /**
     * A PUT with no body: every value, required or optional, travels as a query parameter, and the
     * server's reply is parsed as a Match.
     */
    public class UpdateLocation extends RideShareRequest<Match> {
        /**
         * Optional driver and rider readings. Fields left null stay out of the query, so a call
         * may report only one party's position.
         */
        @Key
        private Float driverAccuracy;
        @Key
        private Float driverBearing;
        @Key
        private Double driverLat;
        @Key
        private Double driverLon;
        @Key
        private Integer driverTime;
        @Key
        private String androidId;
        @Key
        private Long matchId;
        @Key
        private Float riderAccuracy;
        @Key
        private Float riderBearing;
        @Key
        private Double riderLat;
        @Key
        private Double riderLon;
        @Key
        private Integer riderTime;

        public UpdateLocation setDriverAccuracy(Float driverAccuracy) {
            this.driverAccuracy = driverAccuracy;
            return this;
        }

        public UpdateLocation setDriverBearing(Float driverBearing) {
            this.driverBearing = driverBearing;
            return this;
        }

        public UpdateLocation setDriverLat(Double driverLat) {
            this.driverLat = driverLat;
            return this;
        }

        public UpdateLocation setDriverLon(Double driverLon) {
            this.driverLon = driverLon;
            return this;
        }

        public UpdateLocation setDriverTime(Integer driverTime) {
            this.driverTime = driverTime;
            return this;
        }

        public UpdateLocation setRiderAccuracy(Float riderAccuracy) {
            this.riderAccuracy = riderAccuracy;
            return this;
        }

        public UpdateLocation setRiderBearing(Float riderBearing) {
            this.riderBearing = riderBearing;
            return this;
        }

        public UpdateLocation setRiderLat(Double riderLat) {
            this.riderLat = riderLat;
            return this;
        }

        public UpdateLocation setRiderLon(Double riderLon) {
            this.riderLon = riderLon;
            return this;
        }

        public UpdateLocation setRiderTime(Integer riderTime) {
            this.riderTime = riderTime;
            return this;
        }

        /**
         * Each required value goes to Preconditions.checkNotNull with its "required" message before it is stored, so a
         * rejected value never reaches the field.
         */
        protected UpdateLocation(String androidId, Long matchId) {
            super(RideShareEndpoint.this, "PUT", "updateLocation", null, Match.class);
            // androidId is checked before matchId, so a null androidId throws before matchId is
            // looked at.
            Preconditions.checkNotNull(androidId, "Required parameter androidId must be specified.");
            this.androidId = androidId;
            Preconditions.checkNotNull(matchId, "Required parameter matchId must be specified.");
            this.matchId = matchId;
        }

        @Override
        public UpdateLocation set(String fieldName, Object value) {
            // Keeps the UpdateLocation type, so set("driverLat", 1.0).setRiderLat(2.0) still
            // chains.
            return (UpdateLocation) super.set(fieldName, value);
        }
    }

    /**
     * A GET to listNearbyDrives whose lat, lon and radius are required and fixed here. Only
     * groupId can be added afterwards through a setter.
     */
    public class ListNearbyDrives extends RideShareRequest<DriveListResponse> {
        @Key
        private String groupId;
        @Key
        private Double lat;
        @Key
        private Double lon;
        @Key
        private Integer radius;

        public ListNearbyDrives setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        protected ListNearbyDrives(Double lat, Double lon, Integer radius) {
            super(RideShareEndpoint.this, "GET", "listNearbyDrives", null, DriveListResponse.class);
            // Checks run in the order lat, lon, radius. With lat 47.6 and lon null, lat is already
            // stored when NullPointerException is thrown, but the constructor fails, so no request
            // is returned.
            Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
            this.lat = lat;
            Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
            this.lon = lon;
            Preconditions.checkNotNull(radius, "Required parameter radius must be specified.");
            this.radius = radius;
        }

        @Override
        public ListNearbyDrives set(String fieldName, Object value) {
            return (ListNearbyDrives) super.set(fieldName, value);
        }
    }

    /**
     * A POST with the Ride as the JSON body, whose response is parsed back into a Ride.
     */
    public class InsertRide extends RideShareRequest<Ride> {
        protected InsertRide(Ride content) {
            super(RideShareEndpoint.this, "POST", "insertRide", content, Ride.class);
        }

        @Override
        public InsertRide set(String fieldName, Object value) {
            return (InsertRide) super.set(fieldName, value);
        }
    }

    /**
     * The id goes into the query string, because the path template getMatch has no placeholder for
     * it.
     */
    public class GetMatch extends RideShareRequest<Match> {
        @Key
        private Long id;

        protected GetMatch(Long id) {
            super(RideShareEndpoint.this, "GET", "getMatch", null, Match.class);
            // A null id throws NullPointerException with the required-parameter message before the
            // field is assigned.
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public GetMatch set(String fieldName, Object value) {
            return (GetMatch) super.set(fieldName, value);
        }
    }

    public class InsertMatch extends RideShareRequest<Match> {
        protected InsertMatch(Match content) {
            super(RideShareEndpoint.this, "POST", "insertMatch", content, Match.class);
        }

        @Override
        public InsertMatch set(String fieldName, Object value) {
            return (InsertMatch) super.set(fieldName, value);
        }
    }

    /**
     * The path segment is listDrive. cursor and limit have no setters and are set through
     * set("cursor", ...) and set("limit", ...).
     */
    public class ListDrives extends RideShareRequest<DriveListResponse> {
        @Key
        private String authorUserId;
        @Key
        private String cursor;
        @Key
        private String groupId;
        @Key
        private Integer limit;
        @Key
        private Boolean showHistorical;

        public ListDrives setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public ListDrives setShowHistorical(Boolean showHistorical) {
            this.showHistorical = showHistorical;
            return this;
        }

        protected ListDrives(String authorUserId) {
            super(RideShareEndpoint.this, "GET", "listDrive", null, DriveListResponse.class);
            Preconditions.checkNotNull(authorUserId, "Required parameter authorUserId must be specified.");
            this.authorUserId = authorUserId;
        }

        @Override
        public ListDrives set(String fieldName, Object value) {
            return (ListDrives) super.set(fieldName, value);
        }
    }

    /**
     * A PUT with the Match as body whose response is parsed as a Match, unlike UpdateDrive and
     * UpdateRide, which return MatchCounters.
     */
    public class UpdateMatch extends RideShareRequest<Match> {
        protected UpdateMatch(Match content) {
            super(RideShareEndpoint.this, "PUT", "updateMatch", content, Match.class);
        }

        @Override
        public UpdateMatch set(String fieldName, Object value) {
            return (UpdateMatch) super.set(fieldName, value);
        }
    }

    /**
     * A GET whose required id goes into the query string, with the reply parsed into a Drive.
     */
    public class GetDrive extends RideShareRequest<Drive> {
        @Key
        private Long id;

        protected GetDrive(Long id) {
            super(RideShareEndpoint.this, "GET", "getDrive", null, Drive.class);
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public GetDrive set(String fieldName, Object value) {
            return (GetDrive) super.set(fieldName, value);
        }
    }

    /**
     * Mirrors ListNearbyDrives, using the listNearbyRides path and a RideListResponse result.
     */
    public class ListNearbyRides extends RideShareRequest<RideListResponse> {
        @Key
        private String groupId;
        @Key
        private Double lat;
        @Key
        private Double lon;
        @Key
        private Integer radius;

        public ListNearbyRides setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        protected ListNearbyRides(Double lat, Double lon, Integer radius) {
            super(RideShareEndpoint.this, "GET", "listNearbyRides", null, RideListResponse.class);
            Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
            this.lat = lat;
            Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
            this.lon = lon;
            Preconditions.checkNotNull(radius, "Required parameter radius must be specified.");
            this.radius = radius;
        }

        @Override
        public ListNearbyRides set(String fieldName, Object value) {
            return (ListNearbyRides) super.set(fieldName, value);
        }
    }

    /**
     * Same shape as GetDrive, but reads a Ride from getRide.
     */
    public class GetRide extends RideShareRequest<Ride> {
        @Key
        private Long id;

        protected GetRide(Long id) {
            super(RideShareEndpoint.this, "GET", "getRide", null, Ride.class);
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public GetRide set(String fieldName, Object value) {
            return (GetRide) super.set(fieldName, value);
        }
    }

    /**
     * A POST that sends the Drive as body and parses the reply as a Drive.
     */
    public class InsertDrive extends RideShareRequest<Drive> {
        protected InsertDrive(Drive content) {
            super(RideShareEndpoint.this, "POST", "insertDrive", content, Drive.class);
        }

        @Override
        public InsertDrive set(String fieldName, Object value) {
            return (InsertDrive) super.set(fieldName, value);
        }
    }

    /**
     * Takes the same parameters as ListDrives against the listRide path. cursor and limit can be
     * set only through set by name, and showHistorical stays null, and so out of the query, unless
     * set.
     */
    public class ListRides extends RideShareRequest<RideListResponse> {
        @Key
        private String authorUserId;
        @Key
        private String cursor;
        @Key
        private String groupId;
        @Key
        private Integer limit;
        @Key
        private Boolean showHistorical;

        public ListRides setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public ListRides setShowHistorical(Boolean showHistorical) {
            this.showHistorical = showHistorical;
            return this;
        }

        protected ListRides(String authorUserId) {
            super(RideShareEndpoint.this, "GET", "listRide", null, RideListResponse.class);
            Preconditions.checkNotNull(authorUserId, "Required parameter authorUserId must be specified.");
            this.authorUserId = authorUserId;
        }

        @Override
        public ListRides set(String fieldName, Object value) {
            return (ListRides) super.set(fieldName, value);
        }
    }

    /**
     * A DELETE whose id travels in the query, with the reply read as MatchCounters rather than as
     * the removed Drive.
     */
    public class RemoveDrive extends RideShareRequest<MatchCounters> {
        @Key
        private Long id;

        protected RemoveDrive(Long id) {
            super(RideShareEndpoint.this, "DELETE", "removeDrive", null, MatchCounters.class);
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public RemoveDrive set(String fieldName, Object value) {
            return (RemoveDrive) super.set(fieldName, value);
        }
    }

    /**
     * Same as RemoveDrive, for rides.
     */
    public class RemoveRide extends RideShareRequest<MatchCounters> {
        @Key
        private Long id;

        protected RemoveRide(Long id) {
            super(RideShareEndpoint.this, "DELETE", "removeRide", null, MatchCounters.class);
            Preconditions.checkNotNull(id, "Required parameter id must be specified.");
            this.id = id;
        }

        @Override
        public RemoveRide set(String fieldName, Object value) {
            return (RemoveRide) super.set(fieldName, value);
        }
    }

    /**
     * A PUT with the Drive as body whose response is parsed as MatchCounters, not as the updated
     * Drive.
     */
    public class UpdateDrive extends RideShareRequest<MatchCounters> {
        protected UpdateDrive(Drive content) {
            super(RideShareEndpoint.this, "PUT", "updateDrive", content, MatchCounters.class);
        }

        @Override
        public UpdateDrive set(String fieldName, Object value) {
            return (UpdateDrive) super.set(fieldName, value);
        }
    }

    /**
     * Same as UpdateDrive, for a Ride body.
     */
    public class UpdateRide extends RideShareRequest<MatchCounters> {
        protected UpdateRide(Ride content) {
            super(RideShareEndpoint.this, "PUT", "updateRide", content, MatchCounters.class);
        }

        @Override
        public UpdateRide set(String fieldName, Object value) {
            return (UpdateRide) super.set(fieldName, value);
        }
    }

    /**
     * A GET to listMatch with no required filters. driveId, rideId and the fetchDrive and
     * fetchRide flags are optional, and cursor and limit can be set only through set by name.
     */
    public class ListMatches extends RideShareRequest<MatchListResponse> {
        @Key
        private String cursor;
        @Key
        private Long driveId;
        @Key
        private Boolean fetchDrive;
        @Key
        private Boolean fetchRide;
        @Key
        private Integer limit;
        @Key
        private Long rideId;

        public ListMatches setDriveId(Long driveId) {
            this.driveId = driveId;
            return this;
        }

        public ListMatches setFetchDrive(Boolean fetchDrive) {
            this.fetchDrive = fetchDrive;
            return this;
        }

        public ListMatches setFetchRide(Boolean fetchRide) {
            this.fetchRide = fetchRide;
            return this;
        }

        public ListMatches setRideId(Long rideId) {
            this.rideId = rideId;
            return this;
        }

        /**
         * Has no checks, so an unfiltered call sends only the parameters that were set, if any.
         */
        protected ListMatches() {
            super(RideShareEndpoint.this, "GET", "listMatch", null, MatchListResponse.class);
        }

        @Override
        public ListMatches set(String fieldName, Object value) {
            return (ListMatches) super.set(fieldName, value);
        }
    }
}
