/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.biometrics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * What a template record holds, and how two records are compared.
 * <p>
 * An image that javax.imageio decodes is reduced to a small grey-scale picture (side x side
 * pixels, each the mean luma of its cell of the image); the record keeps those pixels. Data that
 * no javax.imageio reader recognises (for example a format the JDK can't decode) is kept as a
 * SHA-256 digest instead, which only ever matches the very same bytes. Empty data is "no object";
 * data that a reader recognises but fails to decode is a "bad object".
 * <p>
 * Two pictures are compared by the cosine of the angle between their gradient fields (the
 * differences between neighbouring pixels across and down). The same image, or the same image
 * re-encoded or resized, gives a cosine close to 1; unrelated images give a much lower one. The
 * score is -SCORE_SCALE * log10(1 - cosine), so each extra "nine" in the cosine adds SCORE_SCALE
 * points; it is 0 for a cosine of 0 or less and MAX_SCORE for identical pictures.
 */
final class Features {

	enum Modality {
		FACE, FINGER, IRIS
	}

	static final byte PICTURE = 0;
	static final byte DIGEST = 1;

	/** Score points per decade of (1 - cosine). */
	static final double SCORE_SCALE = 20.0;
	/** Floor of (1 - cosine); it caps the score for identical pictures. */
	private static final double MIN_DISTANCE = 1e-6;
	static final int MAX_SCORE = (int) Math.round(-SCORE_SCALE * Math.log10(MIN_DISTANCE));

	private static final byte[] MAGIC = { 'P', 'N', 'B', 'T' };
	private static final byte VERSION = 1;
	private static final int MAX_SIDE = 256;
	private static final int DIGEST_LENGTH = 32;

	/** Thrown when no record can be made; carries the status to report. */
	static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final NBiometricStatus status;

		Failure(NBiometricStatus status) {
			super(status.name());
			this.status = status;
		}
	}

	final Modality modality;
	final byte kind;
	final int quality;
	final int sourceWidth;
	final int sourceHeight;
	/** Side of the picture; 0 for a digest. */
	final int side;
	private final byte[] data;

	private Features(Modality modality, byte kind, int quality, int sourceWidth, int sourceHeight, int side,
			byte[] data) {
		this.modality = modality;
		this.kind = kind;
		this.quality = quality;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.side = side;
		this.data = data;
	}

	/**
	 * Makes a record from encoded image bytes. Empty data fails with OBJECT_NOT_FOUND, data a
	 * reader recognises but can't decode (or decodes to an empty image) with BAD_OBJECT.
	 */
	static Features extract(Modality modality, byte[] encoded, int side) throws Failure {
		if (encoded == null || encoded.length == 0) {
			throw new Failure(NBiometricStatus.OBJECT_NOT_FOUND);
		}
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(encoded));
		} catch (IOException | RuntimeException ex) {
			throw new Failure(NBiometricStatus.BAD_OBJECT);
		}
		if (image == null) {
			return new Features(modality, DIGEST, entropyQuality(encoded), 0, 0, 0, sha256(encoded));
		}
		int width = image.getWidth();
		int height = image.getHeight();
		if (width <= 0 || height <= 0) {
			throw new Failure(NBiometricStatus.BAD_OBJECT);
		}
		byte[] picture = reduce(image, side);
		return new Features(modality, PICTURE, contrastQuality(picture), width, height, side, picture);
	}

	/**
	 * Mean luma of each cell of a side x side grid laid over the image. Each cell covers at least
	 * one pixel, so images smaller than the grid still fill it.
	 */
	private static byte[] reduce(BufferedImage image, int side) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
		byte[] picture = new byte[side * side];
		for (int cy = 0; cy < side; cy++) {
			int y0 = (int) ((long) cy * height / side);
			int y1 = Math.max(y0 + 1, (int) ((long) (cy + 1) * height / side));
			for (int cx = 0; cx < side; cx++) {
				int x0 = (int) ((long) cx * width / side);
				int x1 = Math.max(x0 + 1, (int) ((long) (cx + 1) * width / side));
				double sum = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int p = rgb[y * width + x];
						double alpha = ((p >>> 24) & 0xff) / 255.0;
						double luma = 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
						sum += alpha * luma + (1 - alpha) * 255;
					}
				}
				picture[cy * side + cx] = (byte) Math.round(sum / ((y1 - y0) * (x1 - x0)));
			}
		}
		return picture;
	}

	/**
	 * Standard deviation of the picture's grey levels, scaled so that 40 or more gives 100.
	 */
	private static int contrastQuality(byte[] picture) {
		double sum = 0;
		double sumSq = 0;
		for (byte b : picture) {
			int v = b & 0xff;
			sum += v;
			sumSq += (double) v * v;
		}
		double mean = sum / picture.length;
		double deviation = Math.sqrt(Math.max(0, sumSq / picture.length - mean * mean));
		return (int) Math.min(100, Math.round(deviation * 2.5));
	}

	/**
	 * Shannon entropy of the bytes (0 to 8 bits per byte) scaled to 0..100.
	 */
	private static int entropyQuality(byte[] data) {
		int[] counts = new int[256];
		for (byte b : data) {
			counts[b & 0xff]++;
		}
		double entropy = 0;
		for (int count : counts) {
			if (count > 0) {
				double p = (double) count / data.length;
				entropy -= p * Math.log(p) / Math.log(2);
			}
		}
		return (int) Math.min(100, Math.round(entropy * 12.5));
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Similarity score, 0..MAX_SCORE. Records of different modalities or kinds, or pictures of
	 * different sizes, score 0. Two digests score MAX_SCORE when equal and 0 otherwise.
	 */
	int score(Features other) {
		if (other == null || modality != other.modality || kind != other.kind || side != other.side) {
			return 0;
		}
		if (kind == DIGEST) {
			return MessageDigest.isEqual(data, other.data) ? MAX_SCORE : 0;
		}
		double[] a = gradients(data, side);
		double[] b = gradients(other.data, side);
		double dot = 0;
		double normA = 0;
		double normB = 0;
		for (int i = 0; i < a.length; i++) {
			dot += a[i] * b[i];
			normA += a[i] * a[i];
			normB += b[i] * b[i];
		}
		if (normA == 0 || normB == 0) {
			// A flat picture has no structure to compare; only an identical one matches it.
			return Arrays.equals(data, other.data) ? MAX_SCORE : 0;
		}
		double cosine = dot / Math.sqrt(normA * normB);
		if (cosine <= 0) {
			return 0;
		}
		double distance = Math.max(MIN_DISTANCE, 1 - cosine);
		return (int) Math.min(MAX_SCORE, Math.round(-SCORE_SCALE * Math.log10(distance)));
	}

	private static double[] gradients(byte[] picture, int side) {
		double[] g = new double[2 * side * (side - 1)];
		int i = 0;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x + 1 < side; x++) {
				g[i++] = (picture[y * side + x + 1] & 0xff) - (picture[y * side + x] & 0xff);
			}
		}
		for (int y = 0; y + 1 < side; y++) {
			for (int x = 0; x < side; x++) {
				g[i++] = (picture[(y + 1) * side + x] & 0xff) - (picture[y * side + x] & 0xff);
			}
		}
		return g;
	}

	// ---- template file format -----------------------------------------------------------------
	// MAGIC, VERSION, record count (int), then per record: modality (byte), kind (byte),
	// quality (int), source width (int), source height (int), side (int), data length (int), data.

	static void writeHeader(DataOutputStream out, int records) throws IOException {
		out.write(MAGIC);
		out.writeByte(VERSION);
		out.writeInt(records);
	}

	void write(DataOutputStream out) throws IOException {
		out.writeByte(modality.ordinal());
		out.writeByte(kind);
		out.writeInt(quality);
		out.writeInt(sourceWidth);
		out.writeInt(sourceHeight);
		out.writeInt(side);
		out.writeInt(data.length);
		out.write(data);
	}

	/**
	 * Reads the header and returns the record count; IllegalArgumentException when the bytes are
	 * not a template.
	 */
	static int readHeader(DataInputStream in) throws IOException {
		byte[] magic = new byte[MAGIC.length];
		in.readFully(magic);
		if (!Arrays.equals(magic, MAGIC) || in.readByte() != VERSION) {
			throw new IllegalArgumentException("Not a template");
		}
		int records = in.readInt();
		if (records < 0) {
			throw new IllegalArgumentException("Bad record count");
		}
		return records;
	}

	static Features read(DataInputStream in) throws IOException {
		int modalityIndex = in.readByte();
		byte kind = in.readByte();
		int quality = in.readInt();
		int sourceWidth = in.readInt();
		int sourceHeight = in.readInt();
		int side = in.readInt();
		int length = in.readInt();
		if (modalityIndex < 0 || modalityIndex >= Modality.values().length) {
			throw new IllegalArgumentException("Bad modality");
		}
		boolean valid = kind == PICTURE ? side > 1 && side <= MAX_SIDE && length == side * side
				: kind == DIGEST && side == 0 && length == DIGEST_LENGTH;
		if (!valid || quality < 0 || quality > 100) {
			throw new IllegalArgumentException("Bad record");
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return new Features(Modality.values()[modalityIndex], kind, quality, sourceWidth, sourceHeight, side, data);
	}
}
