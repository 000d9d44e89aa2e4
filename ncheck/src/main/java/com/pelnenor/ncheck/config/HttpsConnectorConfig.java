/*
 * When SSL is enabled, configures the embedded Tomcat's own connector for HTTPS, using the
 * keystore returned by LocalKeystoreConfig.getKeystore. If the ncheck.port system property is set,
 * it replaces the server port.
 */
package com.pelnenor.ncheck.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "server.ssl.enabled", havingValue = "true")
public class HttpsConnectorConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

	@Autowired
	private LocalKeystoreConfig localKeystoreConfig;

	@Override
	public void customize(TomcatServletWebServerFactory factory) {
		LocalKeystoreConfig.LocalKeystore localkeystore = localKeystoreConfig.getKeystore();

		Ssl ssl = new Ssl();
		ssl.setEnabled(true);
		// Tomcat opens the keystore from this path, so the file must exist when the server starts.
		ssl.setKeyStore(localkeystore.getKeyPath());
		ssl.setKeyStorePassword(localkeystore.getPassword());
		ssl.setKeyStoreType(localkeystore.getKeyType());
		ssl.setKeyAlias(localkeystore.getAlias());
		factory.setSsl(ssl);
		String strPort = System.getProperty("ncheck.port");
		if (strPort != null) {
			try {
				// If ncheck.port is not a valid integer, it is printed with its stack trace and
				// the configured port stays in effect.
				int port = Integer.parseInt(strPort);
				factory.setPort(port);
			} catch (final Exception ex) {
				System.out.println("ncheck.port require valid integer port number.");
				ex.printStackTrace();
			}
		}
	}
}
