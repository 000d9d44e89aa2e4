/*
 * Static image helpers for thumbnail resizing, cropping by percentage bounds, orientation
 * correction, and limiting large images to about a 4K pixel area. They also copy bundled sample or
 * default images from the classpath to a stream. The byte-array methods decode with ImageIO,
 * transform a BufferedImage and re-encode it as JPEG, while the sample getters all pass through
 * setImageFromResource. Because the output is JPEG, the resize paths draw onto RGB images without
 * alpha.
 */
package com.pelnenor.ncheck.util;

import com.google.common.io.ByteStreams;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.ResellerFileDataName;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.resizers.configurations.ScalingMode;

import org.imgscalr.Scalr;

public class ImageUtil {

	private static final String FACE_SAMPLE_IMAGE = "/static/app/img/sample_face.jpg";
	private static final String FINGER_SAMPLE_IMAGE = "/static/app/img/sample_finger.jpg";
	private static final String IRIS_SAMPLE_IMAGE = "/static/app/img/sample_iris.jpg";
	private static final String USER_SAMPLE_IMAGE = "/static/app/img/sample_user.jpg";
	private static final String JOB_SAMPLE_IMAGE = "/static/app/img/job.png";
	private static final String COMPANY_SAMPLE_IMAGE = "/static/app/img/sample_company.png";
	private static final String GROUP_SAMPLE_IMAGE = "/static/app/img/sample_company.jpg";
	private static final String DEFAULT_RESELLER_THUMBNAIL = "/static/app/img/logo.png";
	private static final String DEFAULT_RESELLER_FOOTER_THUMBNAIL = "/static/app/img/CompanyLogo.png";
	private static final String DEFAULT_RESELLER_FAVICON = "/static/config/favicon.ico";
	/**
	 * The limit applies to pixel area, not to either side, so a 5000x1000 image (5,000,000 pixels)
	 * passes unscaled.
	 */
	private static final double MAX_IMAGE_SIZE = 8294400d; //3840x2160 (4K) 
	private static final int MAX_THUMBNAIL_SIZE = 200;
	private static final String JPG_FORMAT = "jpg";

	private ImageUtil() {

	}

	
	/**
	 * Scales so the longer side becomes MAX_THUMBNAIL_SIZE and proportions are kept, with integer
	 * division truncating. For 800x600, tempWidth is 266, which is over 200, so the result is
	 * 200x150; 600x800 gives 150x200. Images smaller than 200 are enlarged the same way. Both
	 * sides must be positive.
	 */
	private static int[] getReducedSize(int width, int height) {
		int tempWidth = MAX_THUMBNAIL_SIZE * width / height;

		if (tempWidth > MAX_THUMBNAIL_SIZE) {
			int tempHeight = MAX_THUMBNAIL_SIZE * height / width;

			return new int[] { MAX_THUMBNAIL_SIZE, tempHeight };
		}

		return new int[] { tempWidth, MAX_THUMBNAIL_SIZE };
	}

	private static BufferedImage resizeImage(BufferedImage originalImage) {
		// Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, and the JPEG writer
		// takes no alpha channel, so RGB is used for both.
		int type = originalImage.getType() == 0 || originalImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_RGB
				: originalImage.getType();
		int[] size = getReducedSize(originalImage.getWidth(), originalImage.getHeight());
		BufferedImage resizedImage = new BufferedImage(size[0], size[1], type);
		Graphics2D g = resizedImage.createGraphics();
		// drawImage with a target size scales the whole original into the smaller canvas in one
		// step.
		g.drawImage(originalImage, 0, 0, size[0], size[1], null);
		g.dispose();
		return resizedImage;
	}

	/**
	 * Copies until read reports no more data. Neither stream is closed here, and a null input,
	 * such as a missing classpath resource, throws NullPointerException.
	 */
	public static void setImageFromResource(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int nread;
		while ((nread = is.read(buffer)) > 0) {
			os.write(buffer, 0, nread);
		}
	}

	/**
	 * Widens the percentage box by 5 points on each side, converts it to pixels and clamps it to
	 * the image. With width 1000, leftP 20 and rightP 60, x runs from 150 to 650; with leftP 2 the
	 * start clamps to 0. startY comes from the smaller of topP and bottomP, and the order within
	 * each pair does not matter.
	 */
	public static BufferedImage cropImage(BufferedImage image, int width, int height, float leftP, float rightP, float topP, float bottomP) {
		int left = (int)((Math.min(leftP, rightP) - 5) * width / 100F);
		int right = (int)((Math.max(leftP, rightP) + 5) * width / 100F);
		int bottom = (int)((Math.min(topP, bottomP) - 5) * height / 100F);
		int top = (int)((Math.max(topP, bottomP) + 5) * height / 100F);
		int startX = Math.max(left, 0);
		int startY = Math.max(bottom, 0);
		int endX = Math.min(right, width);
		int endY = Math.min(top, height);
		return image.getSubimage(startX, startY, endX - startX, endY - startY);
	}

	/**
	 * ImageIO.read returns null when no reader recognizes the bytes, and the resize then throws.
	 * The result is always JPEG, whatever the input format.
	 */
	public static byte[] resizeImage(byte[] image) throws IOException {
		InputStream in = new ByteArrayInputStream(image);
		BufferedImage bImageFromConvert = ImageIO.read(in);
		BufferedImage resized = resizeImage(bImageFromConvert);
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ImageIO.write(resized, "jpg", baos);
			baos.flush();
			return baos.toByteArray();
		}
	}

	public static void getSampleImage(BiometricType type, OutputStream os) throws IOException {
		InputStream is = null;
		// Any type other than finger or iris uses the face sample.
		switch (type) {
			case finger:
				is = ImageUtil.class.getResourceAsStream(FINGER_SAMPLE_IMAGE);
				break;
			case iris:
				is = ImageUtil.class.getResourceAsStream(IRIS_SAMPLE_IMAGE);
				break;
			default:
				is = ImageUtil.class.getResourceAsStream(FACE_SAMPLE_IMAGE);
				break;
		}
		setImageFromResource(is, os);
	}

	public static void getSampleUserImage(OutputStream os) throws IOException {
		InputStream is = ImageUtil.class.getResourceAsStream(USER_SAMPLE_IMAGE);
		setImageFromResource(is, os);
	}

	public static void getSampleCompanyImage(OutputStream os) throws IOException {
		InputStream is = ImageUtil.class.getResourceAsStream(COMPANY_SAMPLE_IMAGE);
		setImageFromResource(is, os);
	}

	public static void getSampleGroupImage(OutputStream os) throws IOException {
		InputStream is = ImageUtil.class.getResourceAsStream(GROUP_SAMPLE_IMAGE);
		setImageFromResource(is, os);
	}

	public static void getSampleJobImage(OutputStream os) throws IOException {
		InputStream is = ImageUtil.class.getResourceAsStream(JOB_SAMPLE_IMAGE);
		setImageFromResource(is, os);
	}

	public static void getResellerDefaultFile(OutputStream os, ResellerFileDataName fileName) throws IOException {
		InputStream is = null;
		// Names other than the two thumbnails write nothing and leave the stream untouched.
		switch (fileName) {
			case FOOTER_THUMBNAIL:
				is = ImageUtil.class.getResourceAsStream(DEFAULT_RESELLER_FOOTER_THUMBNAIL);
				break;
			case THUMBNAIL:
				is = ImageUtil.class.getResourceAsStream(DEFAULT_RESELLER_THUMBNAIL);
				break;
			default:
				break;
		}
		if (is != null) {
			setImageFromResource(is, os);
		}
	}

	/**
	 * Returns null rather than throwing when the resource is missing from the classpath.
	 */
	public static byte[] getDefaultFavicon() throws IOException {
		InputStream is = ImageUtil.class.getResourceAsStream(DEFAULT_RESELLER_FAVICON);
		if (is != null) {
			return ByteStreams.toByteArray(is);
		}
		return null;
	}
	
	public static byte[] getDefaultResource(String resourcePath) throws IOException {
		// Same null-on-missing rule for any classpath path; a path without a leading slash
		// resolves relative to this class's package.
		InputStream is = ImageUtil.class.getResourceAsStream(resourcePath);
		if (is != null) {
			return ByteStreams.toByteArray(is);
		}
		return null;
	}

	public static byte[] scaleDownResolutionAndResize(BufferedImage imageToScale) throws IOException {
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			int originalArea = imageToScale.getWidth() * imageToScale.getHeight(); 
			if (originalArea > MAX_IMAGE_SIZE) {
				// Scaling by the square root keeps the aspect ratio while bringing the area down
				// to the limit. For 8000x6000 (48,000,000 pixels), scale = sqrt(8294400 /
				// 48000000) ≈ 0.416, giving about 3325x2494.
				double scale = Math.sqrt(MAX_IMAGE_SIZE / originalArea);
				Thumbnails.of(imageToScale).scale(scale).scalingMode(ScalingMode.BICUBIC).outputQuality(1).outputFormat(JPG_FORMAT).toOutputStream(outputStream);
			} else {		  
				// Images within the limit are still re-encoded as JPEG at full quality, so the
				// output format is uniform.
				Thumbnails.of(imageToScale).scale(1).scalingMode(ScalingMode.BICUBIC).outputQuality(1).outputFormat(JPG_FORMAT).toOutputStream(outputStream);
			}
			return outputStream.toByteArray();
		}
	}
	  
	public static byte[] createThumbnail(byte[] image) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(image);
		BufferedImage pngImage;
		pngImage = ImageIO.read(bais);
		// Drawing onto an RGB canvas with a black background flattens transparency, because JPEG
		// has no alpha channel; transparent PNG pixels come out black.
		BufferedImage jpgImage = new BufferedImage(pngImage.getWidth(), pngImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = jpgImage.createGraphics();
		graphics.drawImage(pngImage, 0, 0, Color.BLACK, null);
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			// Scalr fits the image into the 200x200 box while keeping its proportions; the
			// anti-alias op softens the downscaled edges.
			BufferedImage scaledImg =  Scalr.resize(jpgImage, Scalr.Method.ULTRA_QUALITY, MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE, Scalr.OP_ANTIALIAS);
			ImageIO.write(scaledImg, JPG_FORMAT, outputStream);
			outputStream.flush();
			return outputStream.toByteArray();
		}
	}
	
	/**
	 * Orientation 1 returns the input unchanged, and values outside 1 to 8 leave an identity
	 * transform, so the image is only copied. In the quarter-turn cases, height is used where
	 * width is expected because the output dimensions swap. width and height must be the input
	 * image's size.
	 */
	public static BufferedImage transformImage(BufferedImage image, int orientation, int width, int height ) {
		 AffineTransform t = new AffineTransform();
		 switch (orientation) {
	      case 1:
	        return image;
	      case 2: // Flip X
	        t.scale(-1.0, 1.0);
	        t.translate(-width, 0);
	        break;
	      case 3: // PI rotation 
	        t.translate(width, height);
	        t.rotate(Math.PI);
	        break;
	      case 4: // Flip Y
	        t.scale(1.0, -1.0);
	        t.translate(0, -height);
	        break;
	      case 5: // - PI/2 and Flip X
	        t.rotate(-Math.PI / 2);
	        t.scale(-1.0, 1.0);
	        break;
	      case 6: // PI/2 rotation
	        t.translate(height, 0);
	        t.rotate(Math.PI / 2);
	        break;
	      case 7: // 3PI/2 and Flip X
	        t.scale(-1.0, 1.0);
	        t.translate(-height, 0);
	        t.translate(0, width);
	        t.rotate(3 * Math.PI / 2);
	        break;
	      case 8: // 3PI/2 rotation
	        t.translate(0, width);
	        t.rotate(3 * Math.PI / 2);
	        break;
	    }
		 AffineTransformOp op = new AffineTransformOp(t, AffineTransformOp.TYPE_BICUBIC);
		 // Grayscale input keeps its color model; for other types, null lets the op choose a
		 // compatible one. The destination is cleared to white first, so any area the transform
		 // does not cover comes out white rather than transparent or black.
		 BufferedImage destinationImage = op.createCompatibleDestImage(image, (image.getType() == BufferedImage.TYPE_BYTE_GRAY ? image.getColorModel() : null));
		 Graphics2D g = destinationImage.createGraphics();
		 g.setBackground(Color.WHITE);
		 g.clearRect(0, 0, destinationImage.getWidth(), destinationImage.getHeight());
		 destinationImage = op.filter(image, destinationImage);
		 return destinationImage;
	}
	
}
