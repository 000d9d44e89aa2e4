/*
 * Names the three client kinds and their lowercase wire names; clientTypeByName maps a name back
 * by exact, case-sensitive match and returns null for null or unknown names.
 */
package com.pelnenor.ncheck.authentication;

public enum ClientType {
	NCHECK("ncheck"), REGISTER_CLIENT("register_client"), BIOMETRIC_REGISTER_CLIENT("biometric_register_client");

	private final String name;

	ClientType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static ClientType clientTypeByName(String name) {
		if (name == null) {
			return null;
		} else if (name.equals(NCHECK.name)) {
			return NCHECK;
		} else if (name.equals(REGISTER_CLIENT.name)) {
			return REGISTER_CLIENT;
		} else if (name.equals(BIOMETRIC_REGISTER_CLIENT.name)) {
			return BIOMETRIC_REGISTER_CLIENT;
		} else {
			return null;
		}
	}
}
