/*
 * Static input checks. An email is valid when it is non-empty and contains '@', and a blank or
 * null string trims to null. isNTCustomer matches an email against two fixed addresses, ignoring
 * case and surrounding spaces.
 */
package com.pelnenor.ncheck.util;

public class Validator {

	public static boolean validateEmail(String email) {
		if (email == null || email.length() <= 0) {
			return false;
		}
		if (!email.contains("@")) {
			return false;
		}
		return true;
	}

	public static String getTruncatedString(String value) {
		if (value == null || value.trim().length() <= 0) {
			return null;
		}
		return value.trim();
	}

	public static boolean isNTCustomer(String email) {
		if (email.trim().equalsIgnoreCase("first.customer@mail.example")
				|| email.trim().equalsIgnoreCase("second.customer@company.example")) {
			return true;
		}
		return false;
	}
}
