/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics.client;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to a matching cluster at a host and client port. The cluster is simulated in this
 * process: one NBiometricClient per host and port, created on first use and shared by every
 * connection to that address, keeps the enrolled templates. A connection without a host or with
 * a port outside 1..65535 can't be reached.
 */
public class NClusterBiometricConnection {

	private static final Map<String, NBiometricClient> CLUSTERS = new ConcurrentHashMap<>();

	private volatile String host;
	private volatile int port;
	private volatile int adminPort;

	public NClusterBiometricConnection() {
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Port for the cluster's administration; matching uses the client port (setPort).
	 */
	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	public void setPort(int port) {
		this.port = port;
	}

	boolean isReachable() {
		String currentHost = host;
		int currentPort = port;
		return currentHost != null && !currentHost.trim().isEmpty() && currentPort > 0 && currentPort <= 65535;
	}

	/**
	 * The client standing in for the cluster at this connection's address.
	 */
	NBiometricClient cluster() {
		String key = host.trim().toLowerCase(Locale.ROOT) + ":" + port;
		return CLUSTERS.computeIfAbsent(key, address -> {
			NBiometricClient cluster = new NBiometricClient();
			cluster.initialize();
			return cluster;
		});
	}
}
