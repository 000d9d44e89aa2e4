/*
 * Read-only snapshot of a restricted location. The constructor copies eight values out of a
 * RestrictedLocation once, and the getters return them unchanged, so later edits to the source
 * object do not show here.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.RestrictedLocation;

public class RestrictedLocationView {

private long locationId;

private String name;

private String description;

private double latitude;

private double longitude;

private String address;

private long radius;

private boolean allowBypass;



/**
 * Every value is read from the source at construction, so a null argument throws
 * NullPointerException on the first getter call.
 */
public RestrictedLocationView(RestrictedLocation restrictedLocation) {
	locationId = restrictedLocation.getLocationId();
	name = restrictedLocation.getName();
	description = restrictedLocation.getDescription();
	latitude = restrictedLocation.getLatitude();
	longitude = restrictedLocation.getLongitude();
	address = restrictedLocation.getAddress();
	radius = restrictedLocation.getRadius();
	allowBypass = restrictedLocation.isAllowBypass();
}

public long getLocationId() {
	return locationId;
}

public String getName() {
	return name;
}

public String getDescription() {
	return description;
}

public double getLatitude() {
	return latitude;
}

public double getLongitude() {
	return longitude;
}

public String getAddress() {
	return address;
}

public long getRadius() {
	return radius;
}

public boolean isAllowBypass() {
	return allowBypass;
}

}
