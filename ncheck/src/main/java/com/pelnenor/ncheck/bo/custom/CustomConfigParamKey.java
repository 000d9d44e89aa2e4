/*
 * Lists the allowed setting keys, each carrying a default value string, here "0" for both.
 */
package com.pelnenor.ncheck.bo.custom;

public enum CustomConfigParamKey {
	MIN_ABSENT_TIME("0"),
	MAX_ABSENT_TIME("0");

	private final String defaultValue;

	CustomConfigParamKey(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
