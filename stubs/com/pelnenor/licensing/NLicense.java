/*
 * Stand-in for the licence manager of the biometric SDK, which no package registry serves.
 * Written from the calls the server makes; it is not the licence manager's code or API.
 */
package com.pelnenor.licensing;

import java.io.IOException;
import java.util.Objects;

/**
 * Licence requests. This stand-in grants no licence: every request is refused, whatever licence
 * text, file, key, setting or date was given before.
 */
public final class NLicense {

	private NLicense() {
	}

	/**
	 * Asks the licence server for the named components. Always refused: answers false.
	 */
	public static boolean obtainComponents(String server, int port, String components) throws IOException {
		Objects.requireNonNull(components, "components");
		return false;
	}

	/**
	 * Takes a licence text. It is accepted and not kept: it grants nothing here.
	 */
	public static void add(String license) throws IOException {
		Objects.requireNonNull(license, "license");
	}

	/**
	 * Information on the licence obtained for the product. None is ever obtained, so the
	 * information carries no sequence id.
	 */
	public static NLicenseInfo getObtainedLicenseInfo(String product) {
		return new NLicenseInfo(null);
	}
}
