package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Creates and checks the server's default key store: one RSA key with a self-signed certificate
 * under a given alias, used for HTTPS and for signing tokens when no key store is configured.
 * The certificate's fields are encoded with Bouncy Castle's ASN.1 classes (bcprov, already on the
 * class path); signing, certificate parsing and the key store use the JDK's own providers, so no
 * security provider is registered.
 */
public final class SSLUtil {

    private static final String TAG = SSLUtil.class.getSimpleName();

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String DEFAULT_HOST = "localhost";
    private static final long VALIDITY_DAYS = 3650;

    private SSLUtil() {
    }

    /**
     * True when the file is a key store of the given type that opens with the password and holds,
     * under the alias, a private key with an X.509 certificate that is valid now. Any failure
     * (missing file, wrong password or type, missing alias, expired certificate) gives false.
     */
    public static boolean verifyDefaultKey(Path keystorePath, String alias, String password, String keyType) {
        if (keystorePath == null || alias == null || password == null || keyType == null
                || Files.notExists(keystorePath)) {
            return false;
        }
        char[] pass = password.toCharArray();
        try (InputStream in = Files.newInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance(keyType);
            keyStore.load(in, pass);
            if (!keyStore.isKeyEntry(alias)) {
                LoggerUtil.logWarn(TAG, "No key entry for alias " + alias + " in " + keystorePath);
                return false;
            }
            Key key = keyStore.getKey(alias, pass);
            Certificate certificate = keyStore.getCertificate(alias);
            if (!(key instanceof PrivateKey) || !(certificate instanceof X509Certificate)) {
                LoggerUtil.logWarn(TAG, "Key entry " + alias + " has no private key or certificate");
                return false;
            }
            ((X509Certificate) certificate).checkValidity();
            return true;
        } catch (IOException | GeneralSecurityException e) {
            LoggerUtil.logWarn(TAG, "Key store " + keystorePath + " is not usable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes a new key store of the given type to the path, replacing any file there. It holds one
     * 2048-bit RSA key under the alias, with a self-signed SHA256withRSA certificate for
     * "localhost" (also naming 127.0.0.1) valid for ten years; the key and the store use the
     * same password.
     *
     * @throws IOException              when the file cannot be written
     * @throws GeneralSecurityException when the key, certificate or key store cannot be made
     */
    public static void generateDefaultKey(Path keystorePath, String alias, String password, String keyType)
            throws IOException, GeneralSecurityException {
        if (keystorePath == null || alias == null || password == null || keyType == null) {
            throw new IllegalArgumentException("Key store path, alias, password and type are required");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        X509Certificate certificate = createSelfSignedCertificate(keyPair, DEFAULT_HOST);

        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(keyType);
        keyStore.load(null, pass);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), pass, new Certificate[] {certificate});

        Path parent = keystorePath.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = Files.newOutputStream(keystorePath)) {
            keyStore.store(out, pass);
        }
        LoggerUtil.log(TAG, "Generated key store " + keystorePath + " with alias " + alias);
    }

    /**
     * Builds the certificate from Bouncy Castle's ASN.1 classes (bcprov) and signs it with the
     * JDK's Signature; the JDK's CertificateFactory then reads the encoded certificate.
     */
    private static X509Certificate createSelfSignedCertificate(KeyPair keyPair, String host)
            throws IOException, GeneralSecurityException {
        X500Name subject = new X500Name("CN=" + host);
        long now = System.currentTimeMillis();
        // Back-dated by a day so clocks that are slightly behind still accept it.
        Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
        BigInteger serial = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
        AlgorithmIdentifier signatureAlgorithm =
                new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(serial));
        tbsGenerator.setSignature(signatureAlgorithm);
        tbsGenerator.setIssuer(subject);
        tbsGenerator.setStartDate(new Time(notBefore, Locale.ROOT));
        tbsGenerator.setEndDate(new Time(notAfter, Locale.ROOT));
        tbsGenerator.setSubject(subject);
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, host),
                new GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().getHostAddress())}));
        tbsGenerator.setExtensions(extensions.generate());
        TBSCertificate tbsCertificate = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(keyPair.getPrivate());
        signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));

        ASN1EncodableVector certificateFields = new ASN1EncodableVector();
        certificateFields.add(tbsCertificate);
        certificateFields.add(signatureAlgorithm);
        certificateFields.add(new DERBitString(signature.sign()));
        byte[] encoded = new DERSequence(certificateFields).getEncoded(ASN1Encoding.DER);

        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        certificate.verify(keyPair.getPublic());
        return certificate;
    }
}
