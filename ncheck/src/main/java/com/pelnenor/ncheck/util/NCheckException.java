/*
 * Checked exception carrying only a message, thrown when a serial license file fails to load or
 * verify.
 */
package com.pelnenor.ncheck.util;

public class NCheckException extends Exception {
	private static final long serialVersionUID = -6545643924264925460L;

	public NCheckException(String message) {
		super(message);
	}
}
