/*
 * Enum of event origins, each with a numeric code; valueOf(int) finds the constant by code and
 * throws NoSuchElementException for an unknown code.
 */
package com.pelnenor.ncheck.bo;

import java.util.Arrays;

public enum EventOrigin {
	ONLINE(0),
	OFFLINE(1),
	ADMIN(2),
	GUARD(3);
	
	private final int value;

	private EventOrigin(int value){
		this.value = value;
	}
	
	public static EventOrigin valueOf(int value) {
		return Arrays.stream(EventOrigin.values()).filter(eo -> eo.value == value).findFirst().get();
	}
	
}
