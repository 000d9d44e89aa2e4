/*
 * When SSL is enabled, builds a Tomcat factory that requires a confidential transport on every
 * path. It also adds a plain HTTP connector whose requests are redirected to the HTTPS port. HTTP
 * defaults to port 80 and HTTPS to a port derived from server.port, and system properties can
 * override either one. The HTTP connector is added only if its port can be bound at startup;
 * otherwise a warning is logged and the server runs on HTTPS alone.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.NetworkUtil;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "server.ssl.enabled", havingValue = "true")
public class HttpConnectorConfig {

	private static final Logger LOGGER = LogManager.getLogger(HttpConnectorConfig.class);

	private static final int HTTP_PORT = 80;

	@Value("${server.port}")
	private int defaultPort;

	/**
	 * Builds an unsecured HTTP connector; if an override cannot be parsed, it is logged and the
	 * default is kept. Example: with ncheck.port=8443 and ncheck.port.http=8080, the connector
	 * listens on 8080 and redirects to 8443.
	 */
	private Connector createHttpConnector() {
		// redirected port
		int serverPort = NetworkUtil.getHTTPSPort(defaultPort);
		// ncheck.port is the same property HttpsConnectorConfig uses for the HTTPS port, which
		// keeps the redirect target in step with it.
		String strPort = System.getProperty("ncheck.port");
		if (strPort != null) {
			try {
				serverPort = Integer.parseInt(strPort);
			} catch (final Exception ex) {
				LOGGER.error("Invalid https port number: {}", strPort);
			}
		}
		// http port
		int port = HTTP_PORT;
		String strHttpPort = System.getProperty("ncheck.port.http");
		if (strHttpPort != null) {
			try {
				port = Integer.parseInt(strHttpPort);
			} catch (final Exception ex) {
				LOGGER.error("Invalid http port number: {}", strHttpPort);
			}
		}
		Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		connector.setScheme("http");
		connector.setSecure(false);
		connector.setPort(port);
		// Requests on this connector that hit a CONFIDENTIAL constraint are redirected to this
		// port.
		connector.setRedirectPort(serverPort);
		return connector;
	}

	/**
	 * Probes the port by binding a server socket and closing it at once. Any bind error, including
	 * a lack of permission for a low port, counts as unavailable.
	 */
	public static boolean isAvailable(int portNr) {
		boolean portFree;
		try {
			ServerSocket ss = new ServerSocket(portNr);
			portFree = true;
			ss.close();
		} catch (IOException e) {
			portFree = false;
		}
		return portFree;
	}

	@Bean
	public ServletWebServerFactory containerCustomizer() {
		final TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory() {

			@Override
			protected void postProcessContext(Context context) {
				SecurityConstraint securityConstraint = new SecurityConstraint();
				securityConstraint.setUserConstraint("CONFIDENTIAL");
				SecurityCollection collection = new SecurityCollection();
				collection.addPattern("/*");
				securityConstraint.addCollection(collection);
				context.addConstraint(securityConstraint);
			}
		};
		Connector connector = createHttpConnector();
		// This check runs while the bean is being created, before Tomcat starts.
		if (isAvailable(connector.getPort())) {
			tomcat.addAdditionalTomcatConnectors(connector);
		} else {
			LOGGER.warn("HTTP Port ({}) not available", connector.getPort());
		}
		return tomcat;
	}
}
