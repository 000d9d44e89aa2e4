/*
 * Stand-in for the biometric SDK, which no package registry serves. Written from the calls the
 * server makes; it is not the SDK's code or API.
 */
package com.pelnenor.images;

import com.pelnenor.io.NBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * An encoded image (JPEG, PNG, BMP, GIF or whatever else javax.imageio reads) with its size and
 * resolution. fromMemory only reads the header; the pixels are decoded when a template is made
 * from the image. Data that javax.imageio can't read gives width and height 0 and resolution 0;
 * whether such an image still yields a template is decided at extraction.
 */
public final class NImage implements AutoCloseable {

	private static final float MM_PER_INCH = 25.4f;

	private final byte[] data;
	private int width;
	private int height;
	private float horzResolution;
	private float vertResolution;
	private boolean resolutionIsAspectRatio;

	private NImage(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the image header from the buffer: width, height and, where the file records it, the
	 * resolution in pixels per inch. Never fails on bad data (see the class comment); a null
	 * buffer throws NullPointerException.
	 */
	public static NImage fromMemory(NBuffer buffer) {
		NImage image = new NImage(buffer.toByteArray());
		image.readHeader();
		return image;
	}

	private void readHeader() {
		if (data.length == 0) {
			return;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in, true, false);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				IIOMetadata metadata = reader.getImageMetadata(0);
				if (metadata != null && metadata.isStandardMetadataFormatSupported()) {
					Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
					horzResolution = pixelsPerInch(root, "HorizontalPixelSize");
					vertResolution = pixelsPerInch(root, "VerticalPixelSize");
				}
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException ex) {
			// unreadable header: keep what was read so far
		}
	}

	/**
	 * The standard metadata gives the size of one pixel in millimetres; 0 when absent.
	 */
	private static float pixelsPerInch(Node root, String name) {
		for (Node group = root.getFirstChild(); group != null; group = group.getNextSibling()) {
			if (!"Dimension".equals(group.getNodeName())) {
				continue;
			}
			for (Node item = group.getFirstChild(); item != null; item = item.getNextSibling()) {
				if (name.equals(item.getNodeName()) && item.getAttributes() != null
						&& item.getAttributes().getNamedItem("value") != null) {
					try {
						float mmPerPixel = Float.parseFloat(item.getAttributes().getNamedItem("value").getNodeValue());
						return mmPerPixel > 0 ? MM_PER_INCH / mmPerPixel : 0f;
					} catch (NumberFormatException ex) {
						return 0f;
					}
				}
			}
		}
		return 0f;
	}

	/**
	 * The encoded bytes this image was read from.
	 */
	public NBuffer save() {
		return new NBuffer(data);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Pixels per inch across; 0 when the file does not say.
	 */
	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float horzResolution) {
		this.horzResolution = horzResolution;
	}

	/**
	 * Pixels per inch down; 0 when the file does not say.
	 */
	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float vertResolution) {
		this.vertResolution = vertResolution;
	}

	/**
	 * When true the two resolutions only give the pixel aspect ratio, not a physical size.
	 */
	public void setResolutionIsAspectRatio(boolean resolutionIsAspectRatio) {
		this.resolutionIsAspectRatio = resolutionIsAspectRatio;
	}

	@Override
	public void close() {
		// nothing to release
	}
}
