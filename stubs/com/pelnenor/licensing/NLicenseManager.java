/*
 * Stand-in for the licence manager of the biometric SDK, which no package registry serves.
 * Written from the calls the server makes; it is not the licence manager's code or API.
 */
package com.pelnenor.licensing;

/**
 * Settings for how licences are requested. They are kept but change no answer: NLicense refuses
 * every request whatever they are.
 */
public final class NLicenseManager {

	private static volatile String proxyHost;
	private static volatile int proxyPort;
	private static volatile boolean trialMode;

	private NLicenseManager() {
	}

	public static void setProxyHostN(String host) {
		proxyHost = host;
	}

	public static void setProxyPort(int port) {
		proxyPort = port;
	}

	public static void setTrialMode(boolean trial) {
		trialMode = trial;
	}
}
