/*
 * Carries one attendance event: server and client times, a timezone value, coordinates and address
 * with their location source, event type, bypass comment, face mask confidence, sensor data and
 * custom data. The full constructor Base64-decodes custom data once, so getCustomData returns
 * decoded text. setCustomData stores its argument unchanged.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.LocationSource;

import java.util.Base64;
import java.util.Date;

public class AttendanceEventData{

    /**
     * Leaves object fields null and numeric fields at 0. Custom data then arrives only through
     * setCustomData, with no decoding.
     */
    public AttendanceEventData() {
    }

    /**
     * Arguments are stored as given, except customData. eventTimeZone, lat and lon are primitives
     * and cannot be null, so an absent value has to be passed as some number.
     */
    public AttendanceEventData(Date eventTime, Date clientEventTime, int eventTimeZone, double lat, double lon, String address, LocationSource locationSource, String bypassComment, EventType eventType, Integer faceMaskConfidence, String sensorData, String customData) {
        this.eventTime = eventTime;
        this.clientEventTime = clientEventTime;
        this.eventTimeZone = eventTimeZone;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.bypassComment = bypassComment;
        this.locationSource = locationSource;
        this.eventType = eventType;
        this.faceMaskConfidence = faceMaskConfidence;
        this.sensorData = sensorData;
        // A null customData leaves the field null. Base64.getDecoder() uses the basic alphabet and
        // throws IllegalArgumentException on any character outside it, for example a space. The
        // decoded bytes become a String in the platform default charset, so non-ASCII content
        // depends on that charset.
        if (customData != null) {
            this.customData = new String(Base64.getDecoder().decode(customData));
        }
    }

    private Date eventTime;
    private Date clientEventTime;

    private int eventTimeZone;
    private double lat;
    private double lon;
    private String address;
    private LocationSource locationSource;
    private String bypassComment;
    private EventType eventType;
    /**
     * Boxed Integer, so a missing confidence stays null, unlike the primitive timezone and
     * coordinates.
     */
    private Integer faceMaskConfidence;
    private String sensorData;
    private String customData;

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public Date getClientEventTime() {
        return clientEventTime;
    }

    public void setClientEventTime(Date clientEventTime) {
        this.clientEventTime = clientEventTime;
    }

    public int getEventTimeZone() {
        return eventTimeZone;
    }

    public void setEventTimeZone(int eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    public String getBypassComment() {
        return bypassComment;
    }

    public void setBypassComment(String bypassComment) {
        this.bypassComment = bypassComment;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Integer getFaceMaskConfidence() {
        return faceMaskConfidence;
    }

    public void setFaceMaskConfidence(Integer faceMaskConfidence) {
        this.faceMaskConfidence = faceMaskConfidence;
    }

    public String getSensorData() {
        return sensorData;
    }

    public void setSensorData(String sensorData) {
        this.sensorData = sensorData;
    }

    public String getCustomData() {
        return customData;
    }

    /**
     * Unlike the constructor, this does not Base64-decode, so callers must pass already decoded
     * text.
     */
    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
