/*
 * Checks HTTPS set up without a Spring context. Any keystore.pfx in the working directory is moved
 * aside and replaced with junk, the connector customizer is applied to a Tomcat factory, and the
 * server starts on a free port. The file must then load as a PKCS12 store holding a self-signed
 * certificate, and a client that trusts only that store must receive the same certificate from the
 * server. The finally block stops the server and restores the original file.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.config.HttpsConnectorConfig;
import com.pelnenor.ncheck.config.LocalKeystoreConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * HTTPS with server.ssl.enabled=true: the connector customizer takes the key store that
 * LocalKeystoreConfig makes in the working directory, a self-signed certificate for localhost,
 * and Tomcat serves TLS with it. An unusable key store file is made anew. It runs beside the
 * started server, whose database settings the errors it logs go to.
 */
class HttpsTest extends MariaDbServerTest {

    @Test
    void aSelfSignedKeystoreIsMadeAndServesHttps() throws Exception {
        Path keystore = Paths.get("keystore.pfx");
        // REPLACE_EXISTING is needed because createTempFile has already created the target file.
        Path backup = Files.exists(keystore) ? Files.move(keystore, Files.createTempFile("keystore", ".pfx"),
                StandardCopyOption.REPLACE_EXISTING) : null;
        WebServer server = null;
        try {
            // Because the file starts as junk, the assertions below pass only if the customizer
            // replaced it.
            Files.write(keystore, "not a key store".getBytes());
            HttpsConnectorConfig https = new HttpsConnectorConfig();
            // No Spring context runs here, so the dependency is set by reflection.
            ReflectionTestUtils.setField(https, "localKeystoreConfig", new LocalKeystoreConfig());
            TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory(0);
            https.customize(factory);
            System.clearProperty("ncheck.port");
            // Because it is set after customize, port 0 overrides any port chosen there and lets
            // the system pick a free one, read back through getPort.
            factory.setPort(0);
            server = factory.getWebServer();
            server.start();

            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                store.load(in, "ncheckgw".toCharArray());
            }
            X509Certificate certificate = (X509Certificate) store.getCertificate("ncheckgw");
            assertEquals("CN=localhost", certificate.getSubjectX500Principal().getName());
            // Throws unless the certificate was signed with its own key.
            certificate.verify(certificate.getPublicKey());

            // Trusting only the loaded store means the handshake succeeds only if the server
            // presents that certificate.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.getPort() + "/").openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());
            // Any status code shows that the TLS handshake and an HTTP exchange both completed.
            assertTrue(connection.getResponseCode() > 0);
            assertEquals(certificate, connection.getServerCertificates()[0]);
        } finally {
            if (server != null) {
                server.stop();
            }
            // Runs even when an assertion fails: the generated store is removed and the moved
            // original put back.
            Files.deleteIfExists(keystore);
            if (backup != null) {
                Files.move(backup, keystore);
            }
        }
    }
}
