/*
 * Loads a license file whose first line is Base64 text, decodes it into name=value lines, and
 * fills the fields by matching each line's prefix. Every line except the Signature, License and
 * ComponentLicense lines is collected with a CRLF ending. Those bytes are checked against the
 * Signature value with SHA1withRSA and the public key of a certificate read from the classpath.
 * Any failure, from reading to verification, surfaces as an NCheckException from the constructor,
 * and the getters expose the parsed values afterwards.
 */
package com.pelnenor.ncheck.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

public class NCheckSerialFile {
	private static final String SERIAL = "SerialLicense=";
	private static final String SEQUENCENUMBER = "SequenceNumber=";
	private static final String INTERNETLICENSE = "InternetLicense=";
	private static final String USERLIMIT = "UserLimit=";
	/**
	 * getAppointmentLimit looks this up in additionalParams, whose keys are the text before the
	 * first equals sign of each line.
	 */
	private static final String APPOINTMENTLIMIT = "AppointmentLimit";
	private static final String CUSTOMER = "Customer=";
	private static final String EXPIRY = "Expiry=";
	private static final String SIGNATURE = "Signature=";
	private static final String LICENSE = "License=";
	private static final String COMPONENT = "Component=";
	private static final String COMPONENTLICENSE = "ComponentLicense=";
	private static final String NAMEVALUE_SEPERATOR = "=";
	private static final String VALUE_SEPERATOR = ":";
	private String licenseTxt = null;
	private String serialNumberLicenseTxt = null;
	private String internetLicenseTxt = null;
	private int userLimit = 0;
	private String customer = null;
	/**
	 * Stays LocalDate.MAX when no Expiry line is present.
	 */
	private LocalDate expiry = LocalDate.MAX;
	private String signature = null;
	private List<String> lines = null;
	private Map<String, String> additionalParams = new HashMap<>();
	private Map<String, String> additionalComponents = new HashMap<>();
	private Map<String, String> additionalComponentLicenses = new HashMap<>();
	/**
	 * Sequence numbers from SequenceNumber lines, in file order; duplicates are kept.
	 */
	private List<Integer> validSequenecIds = new ArrayList<>();

	public NCheckSerialFile(String serialFile) throws NCheckException {
		BufferedReader memoryReader;
		try {
			BufferedReader inputReader;
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(serialFile), StandardCharsets.UTF_8));
			// Only the first line of the file is read and decoded; anything after it is ignored.
			ByteArrayInputStream decodedStream = new ByteArrayInputStream(Base64.getDecoder().decode(inputReader.readLine()));
			inputReader.close();

			memoryReader = new BufferedReader(new InputStreamReader(decodedStream, StandardCharsets.UTF_8));

			String line;
			ByteArrayOutputStream licenseStream = new ByteArrayOutputStream();
			BufferedWriter licenseWriter = new BufferedWriter(new OutputStreamWriter(licenseStream, StandardCharsets.UTF_8));

			lines = new ArrayList<>();
			while ((line = memoryReader.readLine()) != null) {
				// Signature, License and ComponentLicense lines are handled in these branches and
				// never written to licenseStream, so they are outside the signed bytes.
				if (line.startsWith(SIGNATURE)) {
					signature = line.substring(SIGNATURE.length());
				} else if (line.startsWith(LICENSE)) {
					licenseTxt = new String(Base64.getDecoder().decode(line.substring(LICENSE.length())), StandardCharsets.UTF_8);
				} else if (line.startsWith(COMPONENTLICENSE)) {
					String[] parts = line.split(NAMEVALUE_SEPERATOR);
					if (parts.length == 2) {
						// Splits "ComponentLicense=Name:encoded" into a component name and a
						// Base64 value; a line that does not give exactly two parts at either step
						// is dropped.
						String[] subParts = parts[1].split(VALUE_SEPERATOR);
						if (subParts.length == 2) {
							additionalComponentLicenses.put(subParts[0], new String(Base64.getDecoder().decode(subParts[1])));
						}
					}
				} else {
					// Each signed line is written with a CRLF ending, and the verification below
					// depends on these exact bytes.
					licenseWriter.write(line);
					licenseWriter.write("\r\n");
					licenseWriter.flush();
					if (line.startsWith(SERIAL)) {
						serialNumberLicenseTxt = new String(Base64.getDecoder().decode(line.substring(SERIAL.length())),
								StandardCharsets.UTF_8);
					} else if (line.startsWith(INTERNETLICENSE)) {
						internetLicenseTxt = new String(Base64.getDecoder().decode(line.substring(INTERNETLICENSE.length())),
								StandardCharsets.UTF_8);
					} else if (line.startsWith(USERLIMIT)) {
						// e.g. "UserLimit=25" gives 25; a non-numeric value throws and fails the
						// whole load.
						userLimit = Integer.parseInt(line.substring(USERLIMIT.length()));
					} else if (line.startsWith(CUSTOMER)) {
						customer = new String(Base64.getDecoder().decode(line.substring(CUSTOMER.length())), StandardCharsets.UTF_8);
					} else if (line.startsWith(EXPIRY)) {
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
						// Expects a four-digit year, two-digit month and two-digit day joined by
						// hyphens; any other form fails the whole load.
						expiry = LocalDate.from(formatter.parse(line.substring(EXPIRY.length())));
					} else if (line.startsWith(COMPONENT)) {
						// The limit of 2 keeps any later equals signs, such as Base64 padding,
						// inside the value.
						String[] parts = line.split(NAMEVALUE_SEPERATOR, 2);
						if (parts.length == 2) {
							String[] subParts = parts[1].split(VALUE_SEPERATOR, 2);
							if (subParts.length == 2) {
								additionalComponents.put(subParts[0], new String(Base64.getDecoder().decode(subParts[1])));
							}
						}
					} else if (line.startsWith(SEQUENCENUMBER)) {
						String[] parts = line.split(NAMEVALUE_SEPERATOR, 2);
						if (parts.length == 2) {
							try {
								// A value that is not an integer is skipped while the other lines
								// still load.
								int sequenceNumber = Integer.parseInt(parts[1]);
								validSequenecIds.add(sequenceNumber);
							} catch (NumberFormatException ex) {
								// ignore
							}
						}
					} else {
						// Any other name=value line is stored under its name with its value
						// Base64-decoded; a line without an equals sign is still signed but not
						// stored.
						String[] parts = line.split(NAMEVALUE_SEPERATOR, 2);
						if (parts.length == 2) {
							additionalParams.put(parts[0], new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
						}
					}
				}

				// Every decoded line, signed or not, is kept in order in lines.
				lines.add(line);
			}
			decodedStream.close();

			// A file with no Signature line is rejected before any verification.
			if (signature == null) {
				throw new NCheckException("Invalid signature");
			}

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate) certificateFactory
					.generateCertificate(new ClassPathResource("ncheckserilpk.cert").getInputStream());
			PublicKey pk = certificate.getPublicKey();

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(pk);
			sig.update(licenseStream.toByteArray());
			// The stored signature is Base64 text and must match the SHA1withRSA signature over
			// the collected CRLF-ended lines.
			if (!sig.verify(Base64.getDecoder().decode(signature))) {
				throw new NCheckException("Invalid license file");
			}
			licenseStream.close();
		} catch (Exception e) {
			// Any exception, including the two NCheckExceptions above, is rethrown as a new
			// NCheckException carrying only its message, without the original cause.
			throw new NCheckException(e.getMessage());
		}

	}

	public int getUserLimit() {
		return userLimit;
	}

	public int getAppointmentLimit() {
		// Returns 0 when the parameter is absent; a present value that is not an integer throws
		// NumberFormatException.
		return additionalParams.containsKey(APPOINTMENTLIMIT) ? Integer.parseInt(additionalParams.get(APPOINTMENTLIMIT)) : 0;
	}

	public String getLicenseSerial() {
		return serialNumberLicenseTxt;
	}

	public Map<String, String> getAdditionalComponents() {
		return additionalComponents;
	}

	public Map<String, String> getAdditionalComponentLicenses() {
		return additionalComponentLicenses;
	}

	public List<Integer> getSequenceNumbers() {
		return validSequenecIds;

	}

	public String getLicense() {
		// The InternetLicense text takes precedence when present and non-empty; otherwise the
		// License text is returned, which is null if the file had no License line.
		if (internetLicenseTxt != null && internetLicenseTxt.length() > 0) {
			return internetLicenseTxt;
		}
		return licenseTxt;
	}

	public String getCustomer() {
		return customer;
	}

	public LocalDate getExpiry() {
		return expiry;
	}

	public Map<String, String> getParameters() {
		return additionalParams;
	}
}
