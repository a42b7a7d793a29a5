/*
 * Wraps exactly one of a Drive or a Ride and sends each getter and setter to it. The factories
 * return null for null input, so every wrapper they build holds one non-null object, and isRequest
 * picks which. The list factories map the input element by element, keeping its order and size, so
 * a null element becomes a null wrapper.
 */
package com.symebex.model;

import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * One face for the two kinds of trip: a drive offer ("trip") or a ride request ("request").
 * Each member reads or writes the same field of whichever of the two it wraps.
 */
public class TripWrapper {
    /**
     * Non-null only for a drive offer. Both fields are final, so a wrapper's kind never changes.
     */
    private final Drive trip;
    private final Ride request;

    /**
     * Private, so only the factories build wrappers, and each passes null for the other kind.
     */
    private TripWrapper(Drive trip, Ride request) {
        this.trip = trip;
        this.request = request;
    }

    public static TripWrapper fromTrip(Drive trip) {
        // A null drive yields a null wrapper, not an empty one.
        return trip == null ? null : new TripWrapper(trip, null);
    }

    public static TripWrapper fromRequest(Ride request) {
        return request == null ? null : new TripWrapper(null, request);
    }

    /**
     * The list must be non-null. Each element goes through fromTrip, so a null element stays null
     * in the result.
     */
    public static List<TripWrapper> fromTrips(List<Drive> trips) {
        List<TripWrapper> result = new ArrayList<>();
        for (Drive trip : trips) {
            result.add(fromTrip(trip));
        }
        return result;
    }

    /**
     * Same mapping as fromTrips, using fromRequest for each element.
     */
    public static List<TripWrapper> fromRequests(List<Ride> requests) {
        List<TripWrapper> result = new ArrayList<>();
        for (Ride request : requests) {
            result.add(fromRequest(request));
        }
        return result;
    }

    public Drive getTrip() {
        return trip;
    }

    public Ride getRequest() {
        return request;
    }

    /**
     * The kind test every accessor branches on. A wrapper holding neither side cannot be built.
     */
    public boolean isRequest() {
        return request != null;
    }

    /**
     * Equals !isRequest() for every wrapper the factories build.
     */
    public boolean hasTrip() {
        return trip != null;
    }

    public Long getId() {
        // Whatever is not a request takes the Drive branch, which is safe because the factories
        // never leave both sides null.
        return isRequest() ? request.getId() : trip.getId();
    }

    public void setId(Long id) {
        // Writes into the wrapped object, so the change shows through getTrip or getRequest as
        // well.
        if (isRequest()) request.setId(id); else trip.setId(id);
    }

    /** Earliest start, in seconds since the epoch. */
    public Integer getStartTimeMin() {
        return isRequest() ? request.getStartTimeMin() : trip.getStartTimeMin();
    }

    public void setStartTimeMin(Integer startTimeMin) {
        if (isRequest()) request.setStartTimeMin(startTimeMin); else trip.setStartTimeMin(startTimeMin);
    }

    /** Latest start, in seconds since the epoch. */
    public Integer getStartTimeMax() {
        return isRequest() ? request.getStartTimeMax() : trip.getStartTimeMax();
    }

    public void setStartTimeMax(Integer startTimeMax) {
        if (isRequest()) request.setStartTimeMax(startTimeMax); else trip.setStartTimeMax(startTimeMax);
    }

    public String getStartTimeLexically() {
        return isRequest() ? request.getStartTimeLexically() : trip.getStartTimeLexically();
    }

    public void setStartLocationTimeZone(String startLocationTimeZone) {
        if (isRequest()) request.setStartLocationTimeZone(startLocationTimeZone); else trip.setStartLocationTimeZone(startLocationTimeZone);
    }

    /** The repeat days, Calendar.DAY_OF_WEEK digits. */
    public String getRepeatDayScheme() {
        return isRequest() ? request.getRepeatDayScheme() : trip.getRepeatDayScheme();
    }

    public void setRepeatDayScheme(String repeatDayScheme) {
        if (isRequest()) request.setRepeatDayScheme(repeatDayScheme); else trip.setRepeatDayScheme(repeatDayScheme);
    }

    /** The repeat-until time, in seconds since the epoch. */
    public Integer getRepeatUntilTime() {
        return isRequest() ? request.getRepeatUntilTime() : trip.getRepeatUntilTime();
    }

    public void setRepeatUntilTime(Integer repeatUntilTime) {
        if (isRequest()) request.setRepeatUntilTime(repeatUntilTime); else trip.setRepeatUntilTime(repeatUntilTime);
    }

    public String getCurrency() {
        return isRequest() ? request.getCurrency() : trip.getCurrency();
    }

    public void setCurrency(String currency) {
        if (isRequest()) request.setCurrency(currency); else trip.setCurrency(currency);
    }

    public Integer getPassengers() {
        return isRequest() ? request.getPassengers() : trip.getPassengers();
    }

    public void setPassengers(Integer passengers) {
        if (isRequest()) request.setPassengers(passengers); else trip.setPassengers(passengers);
    }

    public String getComment() {
        return isRequest() ? request.getComment() : trip.getComment();
    }

    public void setComment(String comment) {
        if (isRequest()) request.setComment(comment); else trip.setComment(comment);
    }

    /**
     * Returns the wrapped Boolean as it is, without turning null into false as isJustImported
     * does.
     */
    public Boolean getShared() {
        return isRequest() ? request.getShared() : trip.getShared();
    }

    public void setShared(Boolean shared) {
        if (isRequest()) request.setShared(shared); else trip.setShared(shared);
    }

    public Route getRoute() {
        return isRequest() ? request.getRoute() : trip.getRoute();
    }

    public void setRoute(Route route) {
        if (isRequest()) request.setRoute(route); else trip.setRoute(route);
    }

    public Double getPrice() {
        return isRequest() ? request.getPrice() : trip.getPrice();
    }

    public void setPrice(Double price) {
        if (isRequest()) request.setPrice(price); else trip.setPrice(price);
    }

    public String getAuthorUserId() {
        return isRequest() ? request.getAuthorUserId() : trip.getAuthorUserId();
    }

    public void setAuthorUserId(String authorUserId) {
        if (isRequest()) request.setAuthorUserId(authorUserId); else trip.setAuthorUserId(authorUserId);
    }

    public String getAuthorAccountProvider() {
        return isRequest() ? request.getAuthorAccountProvider() : trip.getAuthorAccountProvider();
    }

    public void setAuthorAccountProvider(String authorAccountProvider) {
        if (isRequest()) request.setAuthorAccountProvider(authorAccountProvider); else trip.setAuthorAccountProvider(authorAccountProvider);
    }

    public String getAuthorAccountName() {
        return isRequest() ? request.getAuthorAccountName() : trip.getAuthorAccountName();
    }

    public void setAuthorAccountName(String authorAccountName) {
        if (isRequest()) request.setAuthorAccountName(authorAccountName); else trip.setAuthorAccountName(authorAccountName);
    }

    public void setAuthorName(String authorName) {
        if (isRequest()) request.setAuthorName(authorName); else trip.setAuthorName(authorName);
    }

    /** The id of the Facebook group the trip was imported from. */
    public String getImportFbGroupId() {
        return isRequest() ? request.getImportFbGroupId() : trip.getImportFbGroupId();
    }

    /**
     * Writes the group id of the wrapped trip; this wrapper has no matching getter, and the import
     * group getters around it read other fields.
     */
    public void setGroupId(String groupId) {
        if (isRequest()) request.setGroupId(groupId); else trip.setGroupId(groupId);
    }

    /** The name of the Facebook group the trip was imported from. */
    public String getImportFbGroupName() {
        return isRequest() ? request.getImportFbGroupName() : trip.getImportFbGroupName();
    }

    public Long getCreationTime() {
        return isRequest() ? request.getCreationTime() : trip.getCreationTime();
    }

    public void setCreationTime(long creationTime) {
        // Takes a primitive long, unlike the Long that getCreationTime returns.
        if (isRequest()) request.setCreationTime(creationTime); else trip.setCreationTime(creationTime);
    }

    public boolean isJustImported() {
        // Boolean.TRUE.equals turns a null flag into false, so an unset value counts as not
        // imported.
        return Boolean.TRUE.equals(isRequest() ? request.getJustImported() : trip.getJustImported());
    }

    public void setRelTolerance(Integer relTolerance) {
        if (isRequest()) request.setRelTolerance(relTolerance); else trip.setRelTolerance(relTolerance);
    }

    public void setCopyrights(String copyrights) {
        if (isRequest()) request.setCopyrights(copyrights); else trip.setCopyrights(copyrights);
    }

    public void setWarnings(List<String> warnings) {
        // Like every setter here, it writes into the object that getTrip or getRequest returns.
        if (isRequest()) request.setWarnings(warnings); else trip.setWarnings(warnings);
    }
}
