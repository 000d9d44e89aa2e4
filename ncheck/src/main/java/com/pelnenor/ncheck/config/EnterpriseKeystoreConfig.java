/*
 * In ENTERPRISE deployments, supplies the TLS keystore bean and keeps the database record as the
 * shared copy of the keystore. If no record exists under the default alias, it reuses a local
 * keystore file that verifies or generates a new one. It then saves that file's bytes to the
 * repository with an encrypted password. If a record does exist, its bytes are written out under
 * its file name. Either way, the bean points at that file and carries the decrypted password.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.bo.KeyStore;
import com.pelnenor.ncheck.repository.KeyStoreRepository;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.SSLUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "application.instance", havingValue = "ENTERPRISE")
public class EnterpriseKeystoreConfig {

    private static final String TAG = EnterpriseKeystoreConfig.class.getSimpleName();
    private static final String DEFAULT_KEYSTORE_NAME = "keystore.pfx";
    private static final String DEFAULT_KEYSTORE_PASSWORD = "ncheckgw";
    private static final String DEFAULT_KEYSTORE_KEYTYPE = "PKCS12";
    private static final String DEFAULT_KEYSTORE_ALIAS = "ncheckgw";

    @Autowired
    private KeyStoreRepository keyStoreRepository;

    @Bean
    public LocalKeystoreConfig.LocalKeystore getKeystore() {
        // The record is looked up by alias only, and the first match is used.
        KeyStore keyStore = keyStoreRepository.findFirstByAlias(DEFAULT_KEYSTORE_ALIAS);
        if (keyStore == null) {
            File keystore = new File(DEFAULT_KEYSTORE_NAME);
            Path keystorePath = keystore.toPath();
            // A missing file, or one that fails verification with the default alias, password and
            // type, is regenerated at the same path.
            if (Files.notExists(keystorePath) || !SSLUtil.verifyDefaultKey(keystorePath, DEFAULT_KEYSTORE_ALIAS, DEFAULT_KEYSTORE_PASSWORD, DEFAULT_KEYSTORE_KEYTYPE)) {
                try {
                    SSLUtil.generateDefaultKey(keystorePath, DEFAULT_KEYSTORE_ALIAS, DEFAULT_KEYSTORE_PASSWORD, DEFAULT_KEYSTORE_KEYTYPE);
                } catch (Exception ex) {
                    // A generation error is only logged, and the method goes on to read whatever
                    // file is at the path.
                    LoggerUtil.log(TAG, "Failed to generate keystore", ex);
                }
            }
            keyStore = new KeyStore();
            keyStore.setAlias(DEFAULT_KEYSTORE_ALIAS);
            keyStore.setFileName(DEFAULT_KEYSTORE_NAME);
            // Only the encrypted form of the password is stored; it is decrypted again when the
            // bean is built.
            keyStore.setPassword(CryptoUtil.encryptString(DEFAULT_KEYSTORE_PASSWORD));
            keyStore.setKeyType(DEFAULT_KEYSTORE_KEYTYPE);
            try {
                // If the file cannot be read, the record is saved without keystore bytes.
                keyStore.setKeystore(FileUtils.readFileToByteArray(keystore));
            } catch (IOException e) {
                LoggerUtil.log(TAG, "Failed to read file", e);
            }
            keyStoreRepository.save(keyStore);
        } else {
            try {
                // The stored bytes overwrite any local file of that name, so Tomcat, which opens
                // the keystore by path, uses the shared copy.
                FileUtils.writeByteArrayToFile(new File(keyStore.getFileName()), keyStore.getKeystore());
            } catch (IOException e) {
                LoggerUtil.log(TAG, "Failed to generate file", e);
            }
        }
        // The returned path is the bare file name, so it resolves against the working directory.
        return new LocalKeystoreConfig.LocalKeystore(
                keyStore.getFileName(),
                keyStore.getKeyType(),
                keyStore.getAlias(),
                CryptoUtil.decryptString(keyStore.getPassword()));
    }
}
