/*
 * When the application.instance property is ENTERPRISE, registers a customizer that adds an extra
 * AJP/1.3 connector to the embedded Tomcat, alongside its default connector. The connector's port,
 * bind address and shared secret come from the lb.* properties. Building the connector also sets
 * the jvmRoute system property to the lb.node value.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ajp.AjpNioProtocol;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "application.instance", havingValue = "ENTERPRISE")
public class AJPConfig {

    private static final String TAG = AJPConfig.class.getSimpleName();

    @Value("${lb.node}")
    private String lbNode;

    @Value("${lb.port}")
    private int ajpPort;

    @Value("${lb.address}")
    private String ajpAddress;

    @Value("${lb.secret}")
    private String ajpSecret;

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> servletContainer() {
        // The connector is built only when Spring applies this customizer, which happens after the
        // @Value fields have been injected.
        return factory -> {
            if (factory instanceof TomcatServletWebServerFactory) {
                factory.addAdditionalTomcatConnectors(redirectConnector());
            }
        };
    }

    private Connector redirectConnector() {
        Connector ajpConnector = new Connector("AJP/1.3");
        ajpConnector.setScheme("http");
        ajpConnector.setPort(ajpPort);
        ajpConnector.setSecure(false);
        ajpConnector.setAllowTrace(false);
        // This cast relies on the AJP/1.3 protocol name resolving to Tomcat's NIO AJP handler.
        AjpNioProtocol protocol = (AjpNioProtocol) ajpConnector.getProtocolHandler();
        try {
            // If lb.address cannot be resolved, the failure is logged and the connector keeps its
            // default bind address.
            protocol.setAddress(InetAddress.getByName(ajpAddress));
        } catch (UnknownHostException e) {
            LoggerUtil.logError(TAG, "Failed to set address", e);
        }
        protocol.setSecret(ajpSecret);
        // An empty lb.secret turns the secret requirement off, so AJP requests are accepted
        // without one; any non-empty value makes the secret mandatory.
        protocol.setSecretRequired(!ajpSecret.isEmpty());
        // jvmRoute is set as a JVM-wide system property, so everything in the process can see it.
        System.setProperty("jvmRoute", lbNode);
        return ajpConnector;
    }
}
