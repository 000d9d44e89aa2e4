/*
 * Static helpers for the local host name, the HTTPS port from a system property, and the server
 * name of the current web request.
 */
package com.pelnenor.ncheck.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class NetworkUtil {
	private static final Logger LOGGER = LogManager.getLogger(NetworkUtil.class);

	private NetworkUtil() {

	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// When the host name lookup fails, the COMPUTERNAME and then HOSTNAME environment
			// variables are tried before falling back to "UNKNOWN".
			Map<String, String> env = System.getenv();
			if (env.containsKey("COMPUTERNAME")) {
				return env.get("COMPUTERNAME");
			} else if (env.containsKey("HOSTNAME")) {
				return env.get("HOSTNAME");
			} else {
				return "UNKNOWN";
			}
		}
	}

	public static int getHTTPSPort(int defaultPort) {
		// e.g. -Dncheck.port=8443 gives 8443, while a missing or non-numeric value gives
		// defaultPort.
		final String strPort = System.getProperty("ncheck.port");
		if (strPort != null) {
			try {
				return Integer.parseInt(strPort);
			} catch (final Exception ex) {
				// Ignore
			}
		}

		return defaultPort;
	}

	public static String getDomainName() {
		// Spring binds request attributes to the thread handling a request, so outside such a
		// thread this is null and the method returns null.
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();

		if (!(requestAttributes instanceof ServletRequestAttributes)) {
			LOGGER.warn("Not a HTTP Request!");
			return null;
		}
		// The host name the client addressed its request to.
		String domainName = ((ServletRequestAttributes) requestAttributes).getRequest().getServerName();

		if (domainName == null) {
			LOGGER.error("Cannot get the server name!");
			return null;
		}

		return domainName;
	}
}
