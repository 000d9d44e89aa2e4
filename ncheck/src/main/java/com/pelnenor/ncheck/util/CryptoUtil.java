package com.pelnenor.ncheck.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Random codes and passwords, password hashing, MD5 digests and the reversible encryption of
 * stored secrets.
 * <ul>
 * <li>Login passwords are hashed with BCrypt. The hash is stored without a "{bcrypt}" prefix, and
 * getPasswordEncoderInstance returns the BCrypt encoder that checks it.</li>
 * <li>Secrets that must be read back (mail, SMS and FTP passwords, keystore passwords) are
 * encrypted with AES-256-GCM. The key comes from the system property or environment variable
 * {@value #SECRET_KEY_PROPERTY} / {@value #SECRET_KEY_ENV} when set, otherwise from a random
 * secret made on first use and kept in {@value #SECRET_FILE_NAME} in the program data folder.
 * Changing the key makes values encrypted before unreadable.</li>
 * </ul>
 */
public final class CryptoUtil {

    private static final Logger LOGGER = LogManager.getLogger(CryptoUtil.class);

    /** System property holding the secret the encryption key is derived from. */
    public static final String SECRET_KEY_PROPERTY = "ncheck.crypto.secret";
    /** Environment variable used when the system property is not set. */
    public static final String SECRET_KEY_ENV = "NCHECK_CRYPTO_SECRET";

    /** Length of the passwords made by getPassword. */
    public static final int GENERATED_PASSWORD_LENGTH = 10;
    /** Shortest password validatePassword accepts. */
    public static final int MIN_PASSWORD_LENGTH = 6;
    /** BCrypt reads at most 72 bytes of a password; longer ones are refused. */
    public static final int MAX_PASSWORD_BYTES = 72;

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String NUMERIC = "0123456789";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** File in the program data folder keeping the generated secret when none is configured. */
    private static final String SECRET_FILE_NAME = "secret.key";
    private static final int SECRET_FILE_BYTES = 32;
    private static final byte[] KEY_SALT = "ncheck.stored.secret.salt".getBytes(StandardCharsets.UTF_8);
    private static final int KEY_ITERATIONS = 65536;
    private static final int KEY_BITS = 256;
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final PasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();

    private static volatile SecretKey secretKey;

    private CryptoUtil() {
    }

    /**
     * Random letters (both cases) and digits, from a SecureRandom. A length of zero or less gives
     * an empty string.
     */
    public static String getRandomAlphaNumericString(int length) {
        return randomString(ALPHA_NUMERIC, length);
    }

    /**
     * Random digits, from a SecureRandom; leading zeros are kept. A length of zero or less gives
     * an empty string.
     */
    public static String getRandomNumericString(int length) {
        return randomString(NUMERIC, length);
    }

    /**
     * A new random initial password of GENERATED_PASSWORD_LENGTH letters and digits, with at least
     * one letter and one digit, so it always passes validatePassword.
     */
    public static String getPassword() {
        char[] password = randomString(ALPHA_NUMERIC, GENERATED_PASSWORD_LENGTH).toCharArray();
        int letterAt = RANDOM.nextInt(password.length);
        int digitAt = (letterAt + 1 + RANDOM.nextInt(password.length - 1)) % password.length;
        password[letterAt] = LETTERS.charAt(RANDOM.nextInt(LETTERS.length()));
        password[digitAt] = NUMERIC.charAt(RANDOM.nextInt(NUMERIC.length()));
        return new String(password);
    }

    /**
     * BCrypt hash of the password, salted, so hashing the same password twice gives different
     * values; compare with getPasswordEncoderInstance().matches. Null gives null.
     */
    public static String encodePassword(String password) {
        if (password == null) {
            return null;
        }
        return PASSWORD_ENCODER.encode(password);
    }

    /**
     * Password policy for a new password: not null, not blank, at least MIN_PASSWORD_LENGTH
     * characters and at most MAX_PASSWORD_BYTES bytes in UTF-8.
     */
    public static boolean validatePassword(String password) {
        if (password == null || password.trim().isEmpty()) {
            return false;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return false;
        }
        return password.getBytes(StandardCharsets.UTF_8).length <= MAX_PASSWORD_BYTES;
    }

    /**
     * The encoder stored passwords are checked with (BCrypt, one shared thread-safe instance).
     */
    public static PasswordEncoder getPasswordEncoderInstance() {
        return PASSWORD_ENCODER;
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits. Null gives null.
     */
    public static String getMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime provides MD5.
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * Encrypts the text with AES-256-GCM under a fresh random IV and returns Base64 of IV followed
     * by cipher text and tag. Encrypting the same text twice gives different values; decryptString
     * gives the text back. Null gives null.
     */
    public static String encryptString(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
            buffer.put(iv);
            buffer.put(encrypted);
            return Base64.getEncoder().encodeToString(buffer.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt", e);
        }
    }

    /**
     * Reverses encryptString. Null gives null. A value that is not valid Base64, is too short, or
     * fails the GCM check (made with another key, or altered) is logged and gives null.
     */
    public static String decryptString(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText.trim());
            if (data.length < IV_BYTES + TAG_BITS / 8) {
                LOGGER.warn("Encrypted value too short");
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            LOGGER.warn("Failed to decrypt a stored value: {}", e.getMessage());
            return null;
        }
    }

    private static String randomString(String alphabet, int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * Derives the AES key once (PBKDF2 with HMAC-SHA256) from the configured secret or the one kept
     * in the program data folder.
     */
    private static SecretKey getSecretKey() throws GeneralSecurityException {
        SecretKey key = secretKey;
        if (key == null) {
            synchronized (CryptoUtil.class) {
                key = secretKey;
                if (key == null) {
                    String secret = System.getProperty(SECRET_KEY_PROPERTY);
                    if (secret == null || secret.isEmpty()) {
                        secret = System.getenv(SECRET_KEY_ENV);
                    }
                    if (secret == null || secret.isEmpty()) {
                        secret = readOrCreateSecret(FileUtil.NCHECK_PROGRAMDATA_DIRECTORY.resolve(SECRET_FILE_NAME));
                    }
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                    KeySpec spec = new PBEKeySpec(secret.toCharArray(), KEY_SALT, KEY_ITERATIONS, KEY_BITS);
                    key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
                    secretKey = key;
                }
            }
        }
        return key;
    }

    /**
     * The secret kept in the file; when the file does not exist yet it is made from SecureRandom, so
     * values encrypted before a restart are read after it.
     */
    private static String readOrCreateSecret(Path file) throws GeneralSecurityException {
        try {
            if (Files.notExists(file)) {
                byte[] random = new byte[SECRET_FILE_BYTES];
                RANDOM.nextBytes(random);
                try {
                    Files.write(file, Base64.getEncoder().encode(random), StandardOpenOption.CREATE_NEW);
                } catch (FileAlreadyExistsException e) {
                    // Made meanwhile by another start; it is read below.
                }
            }
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot read or make " + file, e);
        }
    }
}
