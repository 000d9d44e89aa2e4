/*
 * When SSL is enabled, describes which keystore the HTTPS connector should use. Outside ENTERPRISE
 * deployments, the bean points either at a keystore named by the ncheck.keystore system properties
 * or at a default PKCS12 file in the working directory. The default file is created or regenerated
 * when it is missing or fails verification. LocalKeystore carries the path, type, alias and
 * password, and can load the key pair for that alias from the file.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration()
@ConditionalOnProperty(name = "server.ssl.enabled", havingValue = "true")
public class LocalKeystoreConfig {

	private static final String DEFAULT_KEYSTORE = "keystore.pfx";
	private static final String DEFAULT_KEYSTORE_PASSWORD = "ncheckgw";
	private static final String DEFAULT_KEYSTORE_KEYTYPE = "PKCS12";
	private static final String DEFAULT_KEYSTORE_ALIAS = "ncheckgw";

	// ENTERPRISE gives this bean from EnterpriseKeystoreConfig instead.
	@Bean
	@ConditionalOnExpression("'${application.instance}' != 'ENTERPRISE'")
	public LocalKeystore getKeystore() {
		String keyType = DEFAULT_KEYSTORE_KEYTYPE;
		String keyStore, keyStorePassword, keyStoreAlias;
		// A non-empty ncheck.keystore switches to user-supplied settings entirely; the password
		// and alias are then taken as given and may be null.
		String ncheckKeystore = System.getProperty("ncheck.keystore");

		if (ncheckKeystore != null && !ncheckKeystore.isEmpty()) {
			keyStore = ncheckKeystore;
			keyStorePassword = System.getProperty("ncheck.keystore.password");
			keyStoreAlias = System.getProperty("ncheck.keystore.alias");
			// Only the type falls back to PKCS12 when its property is unset.
			if (System.getProperty("ncheck.keystore.type") != null) {
				keyType = System.getProperty("ncheck.keystore.type");
			}
		} else {
			keyStorePassword = DEFAULT_KEYSTORE_PASSWORD;
			keyStoreAlias = DEFAULT_KEYSTORE_ALIAS;
			File keystore = new File(DEFAULT_KEYSTORE);
			Path keystorePath = keystore.toPath();
			// Verification uses the default alias, password and type, so a file made with any
			// other settings is regenerated.
			if (Files.notExists(keystorePath) || !SSLUtil.verifyDefaultKey(keystorePath, keyStoreAlias, keyStorePassword, keyType)) {
				try {
					SSLUtil.generateDefaultKey(keystorePath, keyStoreAlias, keyStorePassword, keyType);
				} catch (Exception ex) {
					// If generation fails, the error is printed and the bean still points at the
					// same path.
					ex.printStackTrace();
				}
			}
			// This is a relative path, resolved against the working directory.
			keyStore = keystorePath.toString();
		}
		return new LocalKeystore(keyStore, keyType, keyStoreAlias, keyStorePassword);
	}

	/**
	 * Immutable holder; the same four values feed both Tomcat's Ssl settings and getKeyPair.
	 */
	public static class LocalKeystore {
		private final String keyPath;
		private final String keyType;
		private final String alias;
		private final String password;

		public LocalKeystore(String path, String type, String alias, String password) {
			this.keyPath = path;
			this.keyType = type;
			this.alias = alias;
			this.password = password;
		}

		/**
		 * Opens the keystore and reads the private key and certificate stored under the alias.
		 * Returns null when the alias has no certificate or when loading fails. An entry with a
		 * certificate but no key yields a pair whose private key is null.
		 */
		public KeyPair getKeyPair() {

			try (FileInputStream fis = new FileInputStream(this.keyPath)) {
				java.security.KeyStore keystore = java.security.KeyStore.getInstance(this.keyType);
				// The same password unlocks both the store and the key entry.
				keystore.load(fis, this.password.toCharArray());
				Key key = keystore.getKey(this.alias, this.password.toCharArray());
				Certificate cert = keystore.getCertificate(this.alias);
				if (cert == null) {
					return null;
				}
				PublicKey publicKey = cert.getPublicKey();
				return new KeyPair(publicKey, (PrivateKey) key);
			} catch (KeyStoreException | IOException | UnrecoverableEntryException | CertificateException | NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				return null;
			}
		}

		public String getKeyPath() {
			return keyPath;
		}

		public String getKeyType() {
			return keyType;
		}

		public String getAlias() {
			return alias;
		}

		public String getPassword() {
			return password;
		}

	}

}
