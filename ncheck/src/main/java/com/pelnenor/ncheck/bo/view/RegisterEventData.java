/*
 * Mutable bean for one event being registered. It records when the event happened and was
 * recorded, and where, as coordinates, an address and the location source. It also holds the
 * employee code, the event type and origin, match details, an error type, a face-mask confidence,
 * and sensor and custom data. Every field has a plain getter and setter with no validation or
 * derived values, so keeping the fields consistent is up to the code that fills and reads the
 * bean.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.LocationSource;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;

import java.util.Date;

public class RegisterEventData {

	private Date time;
	private Date recordTime;
	/**
	 * This is an int, while other views in the package hold a timezone as a long, so values move
	 * between them through widening or a cast.
	 */
	private int timezone;
	/**
	 * Primitive doubles default to 0.0, so an event whose coordinates were never set reads as
	 * latitude 0, longitude 0 rather than as missing.
	 */
	private double lat;
	private double lon;
	private String address;
	/**
	 * These two defaults mean locationSource starts as NOT_AVAILABLE and bypass starts as an empty
	 * string instead of null, until a setter replaces them.
	 */
	private LocationSource locationSource = LocationSource.NOT_AVAILABLE;
	private String bypass = "";
	private String employeeCode;
	private UnIdentifiedEventLog.ErrorEventType errorEventType;
	/**
	 * This array and registerEventIdData are stored and returned by reference without copying, so
	 * changes a caller makes after setting them are visible here.
	 */
	private MatchingDetail[] matchingDetails;
	private EventOrigin eventOrigin;
	private EventType eventType;
	/**
	 * A boxed Integer, so the confidence is null when it was not provided, unlike the primitive
	 * coordinates.
	 */
	private Integer faceMaskConfidence;
	private String sensorData;
	private String customData;

	private EventIdData[] registerEventIdData;

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getTimezone() {
		return timezone;
	}

	public void setTimezone(int timezone) {
		this.timezone = timezone;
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

	public String getBypass() {
		return bypass;
	}

	public void setBypass(String bypass) {
		this.bypass = bypass;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
	
	public EventIdData[] getRegisterEventIdData() {
		return registerEventIdData;
	}

	public void setRegisterEventIdData(EventIdData[] registerEventIdData) {
		this.registerEventIdData = registerEventIdData;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public UnIdentifiedEventLog.ErrorEventType getErrorEventType() {
		return errorEventType;
	}

	public void setErrorEventType(UnIdentifiedEventLog.ErrorEventType errorEventType) {
		this.errorEventType = errorEventType;
	}

	public MatchingDetail[] getMatchingDetails() {
		return matchingDetails;
	}

	public void setMatchingDetails(MatchingDetail[] matchingDetails) {
		this.matchingDetails = matchingDetails;
	}

	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	public void setEventOrigin(EventOrigin eventOrigin) {
		this.eventOrigin = eventOrigin;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	public void setLocationSource(LocationSource locationSource) {
		this.locationSource = locationSource;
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

	public void setCustomData(String customData) {
		this.customData = customData;
	}
}
