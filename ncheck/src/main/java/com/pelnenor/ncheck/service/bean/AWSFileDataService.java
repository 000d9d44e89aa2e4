/*
 * Stores and reads per-customer files, per-reseller files, notification attachments and branding
 * resources as byte arrays, either in S3 or on local disk. init runs once after property injection
 * and picks the backend: with both keys set it builds an S3 client and a transfer manager,
 * otherwise it points the static local path patterns at a folder under the working directory. Each
 * public method first builds a relative key from one of the format constants, then branches on
 * s3Available, so one key names either an S3 object or a file under the local pattern. Reads
 * return null when nothing is found, and service errors reported by S3 are logged, not rethrown.
 */
package com.pelnenor.ncheck.service.bean;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.util.IOUtils;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.config.AWSOrAlibabaCondition;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Active when application.instance is AWS or ALIBABA (which has no file store of its own). Files
 * go to S3 when both AWS keys are configured; otherwise they go to a local NCheckImages directory
 * under the current directory, with the same relative keys.
 */
@Service
@Conditional(AWSOrAlibabaCondition.class)
public class AWSFileDataService implements FileDataService {

	private static final String TAG = AWSFileDataService.class.getSimpleName();
	/**
	 * Customer key layout: customer id, directory name, file id. For customer 42, a directory
	 * named "photos" and id "abc", it gives "42/photos/abc" where the separator is "/".
	 * File.separator is used, so on Windows the S3 keys contain backslashes too.
	 */
	private static final String KEY_FORMAT = "%d" + File.separator + "%s" + File.separator + "%s";
	/**
	 * Attachment keys hold only the notification message id, with no customer part. Regular and
	 * inline attachments for one message are kept apart by these two prefixes.
	 */
	private static final String ATTACHMENT_FORMAT = "attachments" + File.separator + "%s";
	private static final String INLINE_ATTACHMENT_FORMAT = "inline_attachments" + File.separator + "%s";
	/**
	 * Reseller key layout, e.g. reseller 7 with file name "logo.png" gives "reseller/7/logo.png".
	 * A null reseller uses DEFAULT_CUSTOMER_ID, giving "reseller/-1/logo.png".
	 */
	private static final String RESELLER_KEY_FORMAT = "reseller" + File.separator + "%d" + File.separator + "%s";
	/**
	 * Bucket read by getImageResource and getResource; all other reads and writes use
	 * S3_IMAGE_BUCKET.
	 */
	private static final String S3_RESOURCE_BUCKET = "ncheck-resources";
	
	/**
	 * S3 error code for a missing key. Readers compare against it so that an absent object gives a
	 * null result without an error log entry.
	 */
	private static final String NO_SUCH_KEY_ERROR_CODE = "NoSuchKey";

	/**
	 * Static but set from the instance init, so it is only usable after the bean has been
	 * constructed. It holds a format pattern with one %s, which the relative key fills in to give
	 * a local file path.
	 */
	private static String LOCAL_S3_BUCKET;

	/**
	 * Written by saveAttachments only, while getAttachments and deleteAttachments use
	 * LOCAL_S3_BUCKET. init assigns both fields the same pattern in each branch, so the paths
	 * agree.
	 */
	private static String LOCAL_ATTACHMENT_BUCKET;
	
	/**
	 * Id put into keys when the customer or reseller argument is null, so those files share the
	 * "-1" prefix.
	 */
	private static final long DEFAULT_CUSTOMER_ID = -1;

	/**
	 * Cached at the end of init. Every public method branches on it to choose between S3 and the
	 * local files.
	 */
	private boolean s3Available;

	@Value("${aws.accesskey}")
	private String awsAccessKey;

	@Value("${aws.secretkey}")
	private String awsSecretKey;

	/**
	 * Bucket for customer files, reseller files and attachments. It is injected from
	 * configuration, unlike the fixed resource bucket.
	 */
	@Value("${aws.s3}")
	private String S3_IMAGE_BUCKET;
	
	/**
	 * Stays null when either key is missing, and the private helpers then do nothing.
	 */
	private AmazonS3 amazonS3;

	/**
	 * Built on the same S3 client and used only by saveDirectory for recursive uploads.
	 */
	private TransferManager transferManager;
	
	/**
	 * Does nothing when there is no client. With a client, a service error from S3 propagates to
	 * the caller, which logs it.
	 */
	private void deleteObject(DeleteObjectRequest request) {
		if (amazonS3 != null) {
			amazonS3.deleteObject(request);
		}
	}
	
	/**
	 * Reads the whole object into memory. Only stream read failures are caught here; a service
	 * error such as NoSuchKey propagates so the caller can tell "missing" apart from other
	 * failures. Returns null when there is no client or reading fails.
	 */
	private byte[] getObject(GetObjectRequest request) {
		byte[] byteArray = null;
		if (amazonS3 != null) {
			try {
				S3Object object = amazonS3.getObject(request);
				byteArray = IOUtils.toByteArray(object.getObjectContent());
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while getting [" + request.getKey() + "] ", ex);
			}
		}
		return byteArray;
	}
	
	@PostConstruct
	private void init() {
		if (awsAccessKey != null && !awsAccessKey.isEmpty() && awsSecretKey != null && !awsSecretKey.isEmpty()) {
			try {
				AWSCredentials credentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
				AWSStaticCredentialsProvider credentialProvider = new AWSStaticCredentialsProvider(credentials);
				// The region is fixed to US_WEST_2 whatever the bucket configuration.
				amazonS3 = AmazonS3ClientBuilder.standard().withCredentials(credentialProvider).withRegion(Regions.US_WEST_2).build();
				transferManager = TransferManagerBuilder.standard().withS3Client(amazonS3).build();
			} catch (Exception e) {
				LoggerUtil.logError(TAG, "Failed to initialize AWS Credentials", e);
				// Rethrown so that bean creation fails instead of the service starting without
				// storage.
				throw new AmazonClientException(
						"Cannot load the credentials from the credential profiles file.", e);
			}
			// These patterns are set on this branch, but the public methods only read the local
			// patterns when s3Available is false.
			LOCAL_S3_BUCKET = "NCheck" + File.separator + "%s";
			LOCAL_ATTACHMENT_BUCKET = "NCheck" + File.separator + "%s";	
		} else {
			// Local fallback: a file keyed "42/photos/abc" ends up at <current
			// dir>/NCheckImages/42/photos/abc.
			LOCAL_ATTACHMENT_BUCKET = FileUtil.getCurrentDirectory() + File.separator + "NCheckImages" + File.separator + "%s";
			LOCAL_S3_BUCKET = FileUtil.getCurrentDirectory() + File.separator + "NCheckImages" + File.separator + "%s";
		}
		// True exactly when the client was built, since a build failure throws above.
		s3Available = amazonS3 != null;
	}
	
	/**
	 * Returns true once the request is sent; false only when no client exists.
	 */
	private boolean putObject(PutObjectRequest request) {
		if (amazonS3 != null) {
			amazonS3.putObject(request);
			return true;
		}
		return false;
	}

	@Override
	public void deleteFile(Customer customer, FileDataDirectory s3directory, String id) {
		String s3Key = String.format(KEY_FORMAT, customer != null? customer.getCustomerId() : DEFAULT_CUSTOMER_ID, s3directory.getDirectoryName(), id);
		if (s3Available) {
			try {
				deleteObject(new DeleteObjectRequest(S3_IMAGE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while removing [" + s3Key + "] ", ex);
			}
		} else {
			// Missing files and delete failures are ignored here.
			FileUtils.deleteQuietly(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
		}
	}

	@Override
	public void deleteFiles(Customer customer, FileDataDirectory s3directory, List<String> ids) {
		// Deletes one id at a time; a failure on one id is logged inside deleteFile and does not
		// stop the rest.
		for (String id : ids) {
			deleteFile(customer, s3directory, id);
		}
	}
	
	@Override
	public void deleteFile(Reseller reseller, ResellerFileDataName fileName) {
		String s3Key = String.format(RESELLER_KEY_FORMAT, reseller != null? reseller.getResellerId() : DEFAULT_CUSTOMER_ID, fileName.getFileName());
		if (s3Available) {
			try {
				deleteObject(new DeleteObjectRequest(S3_IMAGE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while removing [" + s3Key + "] ", ex);
			}
		} else {
			FileUtils.deleteQuietly(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
		}
	}
	
	/**
	 * Does nothing without S3; there is no local copy step. The true flag also uploads
	 * subdirectories, and waitForCompletion blocks the caller until all uploads finish.
	 */
	@Override
	public void saveDirectory(String bucketName, String s3dDirectory, String localDirectory) {
		if (s3Available) {
			try {
		        MultipleFileUpload xfer = transferManager.uploadDirectory(bucketName, s3dDirectory, new File(localDirectory), true);
		        xfer.waitForCompletion();
			} catch (AmazonServiceException | InterruptedException e) {
				LoggerUtil.logError(TAG, "error  occurred while uploading data ", e);
				if (e instanceof InterruptedException) {
					// Restores the interrupt flag that waitForCompletion cleared, so callers
					// further up can still see the interruption.
					Thread.currentThread().interrupt();
				}
			}
		}	
	}

	@Override
	public byte[] getFile(Customer customer, FileDataDirectory s3directory, String id) {
		byte[] byteArray = null;
		String s3Key = String.format(KEY_FORMAT, customer != null? customer.getCustomerId() : DEFAULT_CUSTOMER_ID, s3directory.getDirectoryName(), id);
		if (s3Available) {
			try {
				byteArray = getObject(new GetObjectRequest(S3_IMAGE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				// A missing key leaves byteArray null and logs nothing; any other service error is
				// logged and also returns null.
				if (!NO_SUCH_KEY_ERROR_CODE.equals(ex.getErrorCode())) {
					LoggerUtil.logError(TAG, "Failed to get file[" + s3Key + "]", ex);
				}
			}
		} else {
			try {
				// The existence check makes a missing local file return null instead of raising an
				// IOException.
				if (FileUtils.getFile(String.format(LOCAL_S3_BUCKET, s3Key)).exists()) {
					byteArray = FileUtils.readFileToByteArray(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
				}
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while reading from file [" + s3Key + "] ", ex);
			}
		}
		return byteArray;
	}
	
	@Override
	public byte[] getFile(Reseller reseller, ResellerFileDataName fileName) {
		byte[] byteArray = null;
		String s3Key = String.format(RESELLER_KEY_FORMAT, reseller != null? reseller.getResellerId() : DEFAULT_CUSTOMER_ID, fileName.getFileName());
		if (s3Available) {
			try {
				byteArray = getObject(new GetObjectRequest(S3_IMAGE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				if (!NO_SUCH_KEY_ERROR_CODE.equals(ex.getErrorCode())) {
					LoggerUtil.logError(TAG, "Failed to get file[" + s3Key + "]", ex);
				}
			}
		} else {
			try {
				if (FileUtils.getFile(String.format(LOCAL_S3_BUCKET, s3Key)).exists()) {
					byteArray = FileUtils.readFileToByteArray(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
				}
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while reading from file [" + s3Key + "] ", ex);
			}
		}
		return byteArray;
	}

	@Override
	public Map<String, byte[]> getFiles(Customer customer, FileDataDirectory directory, List<String> ids) {
		Map<String, byte[]> files = new HashMap<>();
		// Missing files are stored as null values. A duplicate id keeps a single entry, the last
		// one read.
		for (String id : ids) {
			files.put(id, getFile(customer, directory, id));
		}
		return files;
	}

	@Override
	public boolean saveFile(Customer customer, FileDataDirectory s3directory, String id, byte[] data) {
		String s3Key = String.format(KEY_FORMAT, customer != null? customer.getCustomerId() : DEFAULT_CUSTOMER_ID, s3directory.getDirectoryName(), id);
		if (s3Available) {
			try {
				ObjectMetadata metadata = new ObjectMetadata();
				// Setting the length up front lets the SDK stream the array without buffering it
				// to find the size.
				metadata.setContentLength(data.length);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				PutObjectRequest putObjectRequest = new PutObjectRequest(S3_IMAGE_BUCKET, s3Key, byteArrayInputStream, metadata);
				// True only if the upload call returned; a service error falls through to the
				// final return false.
				return putObject(putObjectRequest);
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while uploading [" + s3Key + "] ", ex);
			}	
		} else {
			try {
				// Parent directories are created as needed by writeByteArrayToFile, so a new
				// customer or directory needs no setup.
				FileUtils.writeByteArrayToFile(new File(String.format(LOCAL_S3_BUCKET, s3Key)), data);
				return true;
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while writing to the file [" + s3Key + "] ", ex);
			}
		}
		return false;
	}

	@Override
	public boolean saveFile(Reseller reseller, ResellerFileDataName fileName, byte[] data) {
		String s3Key = String.format(RESELLER_KEY_FORMAT, reseller != null? reseller.getResellerId() : DEFAULT_CUSTOMER_ID, fileName.getFileName());
		if (s3Available) {
			try {
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(data.length);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				PutObjectRequest putObjectRequest = new PutObjectRequest(S3_IMAGE_BUCKET, s3Key, byteArrayInputStream, metadata);
				return putObject(putObjectRequest);
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while uploading [" + s3Key + "] ", ex);
			}	
		} else {
			try {
				FileUtils.writeByteArrayToFile(new File(String.format(LOCAL_S3_BUCKET, s3Key)), data);
				return true;
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while writing to the file [" + s3Key + "] ", ex);
			}
		}
		return false;
	}

	@Override
	public byte[] getImageResource(String resellerCode, String resourceName) {
		byte[] byteArray = null;
		// Reseller-specific images come from S3 only when S3 is up and the code is neither null
		// nor "ncheck" (any case). A missing S3 object returns null and does not fall back to the
		// bundled image.
		if (s3Available && resellerCode != null && !resellerCode.equalsIgnoreCase("ncheck")) {
			String s3Key = "cloud" + File.separator + resellerCode + File.separator + "images" + File.separator + resourceName;
			try {
				byteArray = getObject(new GetObjectRequest(S3_RESOURCE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				if (!NO_SUCH_KEY_ERROR_CODE.equals(ex.getErrorCode())) {
					LoggerUtil.logError(TAG, "Failed to get file[" + s3Key + "]", ex);
				}
			}
		} else {
			// Fall back to the bundled default resources
			resellerCode = "ncheck";
			// E.g. resourceName "logo.png" reads the classpath path
			// /static/cloud/ncheck/images/logo.png.
			String resourcePath = "/static/cloud/" + resellerCode + "/images/" + resourceName;
			try {
				byteArray = ImageUtil.getDefaultResource(resourcePath);	
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while reading from file [" + resourcePath + "] ", ex);
			}
		}
		return byteArray;
	}
	
	@Override
	public byte[] getResource(String resellerCode, String resourceName) {
		byte[] byteArray = null;
		// Same choice as getImageResource, but under the "config" folder instead of "images".
		if (s3Available && resellerCode != null && !resellerCode.equalsIgnoreCase("ncheck")) {
			String s3Key = "cloud" + File.separator + resellerCode + File.separator + "config" + File.separator + resourceName;
			try {
				byteArray = getObject(new GetObjectRequest(S3_RESOURCE_BUCKET, s3Key));
			} catch (AmazonServiceException ex) {
				if (!NO_SUCH_KEY_ERROR_CODE.equals(ex.getErrorCode())) {
					LoggerUtil.logError(TAG, "Failed to get file[" + s3Key + "]", ex);
				}
			}
		} else {
			// Fall back to the bundled default resources
			resellerCode = "ncheck";
			String resourcePath = "/static/cloud/" + resellerCode + "/config/" + resourceName;
			try {
				byteArray = ImageUtil.getDefaultResource(resourcePath);	
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while reading from file [" + resourcePath + "] ", ex);
			}
		}
		return byteArray;
	}
	
	@Override
	public boolean saveAttachments(NotificationMessage notificationMessage, List<DataFile> attachments) {
		// Attachments are split by their inline flag and each group is zipped into its own
		// archive, so a message always gets two objects, even when one group is empty.
		List<DataFile> fileAttachments = attachments.stream().filter(attachment -> !attachment.isInline()).collect(Collectors.toList());
		List<DataFile> inlineAttachments = attachments.stream().filter(DataFile::isInline).collect(Collectors.toList());
		byte[] zippedAttachments = FileUtil.zipFiles(fileAttachments);
		byte[] zippedInlineAttachments = FileUtil.zipFiles(inlineAttachments);
		String s3Key = String.format(ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		String s3KeyInline = String.format(INLINE_ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		if (s3Available) {
			try {
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(zippedAttachments.length);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(zippedAttachments);
				PutObjectRequest putObjectRequest = new PutObjectRequest(S3_IMAGE_BUCKET, s3Key, byteArrayInputStream, metadata);
				boolean attachment = putObject(putObjectRequest);
				ObjectMetadata inlineMetadata = new ObjectMetadata();
				inlineMetadata.setContentLength(zippedInlineAttachments.length);
				byteArrayInputStream = new ByteArrayInputStream(zippedInlineAttachments);
				putObjectRequest = new PutObjectRequest(S3_IMAGE_BUCKET, s3KeyInline, byteArrayInputStream, inlineMetadata);
				// Both uploads must succeed for true. If the first upload throws, the second is
				// not attempted and the method returns false.
				attachment &= putObject(putObjectRequest);
				return attachment;
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while uploading [" + s3Key + "] ", ex);
			}
		} else {
			try {
				// Both archives are written; if the first write fails, the second is skipped and
				// false is returned.
				FileUtils.writeByteArrayToFile(new File(String.format(LOCAL_ATTACHMENT_BUCKET, s3Key)), zippedAttachments);
				FileUtils.writeByteArrayToFile(new File(String.format(LOCAL_ATTACHMENT_BUCKET, s3KeyInline)), zippedInlineAttachments);
				return true;
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while writing to the file [" + s3Key + "] ", ex);
			}
		}
		return false;
	}

	@Override
	public List<DataFile> getAttachments(NotificationMessage notificationMessage) {
		byte[] byteArray = null, byteArrayInline = null;
		String s3Key = String.format(ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		String s3KeyInline = String.format(INLINE_ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		if (s3Available) {
			try {
				// If this request throws, the inline request below is skipped and byteArrayInline
				// stays null, so any inline attachments are not returned.
				byteArray = getObject(new GetObjectRequest(S3_IMAGE_BUCKET, s3Key));
				byteArrayInline = getObject(new GetObjectRequest(S3_IMAGE_BUCKET, s3KeyInline));
			} catch (AmazonServiceException ex) {
				if (!NO_SUCH_KEY_ERROR_CODE.equals(ex.getErrorCode())) {
					LoggerUtil.logError(TAG, "Failed to get file[" + s3Key + "]", ex);
				}
			}
		} else {
			try {
				if (FileUtils.getFile(String.format(LOCAL_S3_BUCKET, s3Key)).exists()) {
					byteArray = FileUtils.readFileToByteArray(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
				}
				if (FileUtils.getFile(String.format(LOCAL_S3_BUCKET, s3KeyInline)).exists()) {
					byteArrayInline = FileUtils.readFileToByteArray(new File(String.format(LOCAL_S3_BUCKET, s3KeyInline)));
				}
			} catch (IOException ex) {
				LoggerUtil.logError(TAG, "error  occurred while reading from file [" + s3Key + "] ", ex);
			}
		}
		List<DataFile> attachments = new ArrayList<>();
		// Empty or missing archives are skipped. The result lists the regular attachments first,
		// then the inline ones; it is an empty list when neither archive exists.
		if (byteArray != null && byteArray.length > 0) {
			attachments = FileUtil.unzipFiles(byteArray);
		}
		if (byteArrayInline != null && byteArrayInline.length > 0) {
			attachments.addAll(FileUtil.unzipFiles(byteArrayInline));
		}
		return attachments;
	}
	
	@Override
	public void deleteAttachments(NotificationMessage notificationMessage) {
		String s3Key = String.format(ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		String s3KeyInline = String.format(INLINE_ATTACHMENT_FORMAT, notificationMessage.getNotificationMessageId().toString());
		if (s3Available) {
			try {
				// A service error on the first delete skips the inline delete; only the first key
				// appears in the log.
				deleteObject(new DeleteObjectRequest(S3_IMAGE_BUCKET, s3Key));
				deleteObject(new DeleteObjectRequest(S3_IMAGE_BUCKET, s3KeyInline));
			} catch (AmazonServiceException ex) {
				LoggerUtil.logError(TAG, "error  occurred while removing [" + s3Key + "] ", ex);
			}
		} else {
			FileUtils.deleteQuietly(new File(String.format(LOCAL_S3_BUCKET, s3Key)));
			FileUtils.deleteQuietly(new File(String.format(LOCAL_S3_BUCKET, s3KeyInline)));
		}
	}

}
