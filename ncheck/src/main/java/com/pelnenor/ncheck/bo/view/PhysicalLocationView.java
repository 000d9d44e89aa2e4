/*
 * Immutable description of a physical location: code, name, description, coordinates and a
 * timezone value, all fixed by the constructor.
 */
package com.pelnenor.ncheck.bo.view;

public class PhysicalLocationView {

	private final String locationCode;
	private final String name;
	private final String description;
	/**
	 * Boxed Double allows null coordinates. The timezone is a primitive long and so always has a
	 * value.
	 */
	private final Double latitude;
	private final Double longitude;
	private final long timezone;

	public PhysicalLocationView(String locationCode, String name, String description, Double latitude, Double longitude, long timezone) {
		this.locationCode = locationCode;
		this.name = name;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timezone = timezone;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public long getTimezone() {
		return timezone;
	}
}
