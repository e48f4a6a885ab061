/*
 * Holds an Amazon S3 client built from the configured access key, secret key and region, and lists
 * buckets and folder contents as AmazonS3File entries under a virtual root made of the delimiter
 * and AMAZON_S3_FOLDER_NAME. createConnection must run before the listing methods do anything:
 * until a client exists, getBuckets and getFiles return empty lists. The bucket list and the
 * listing of the most recently requested folder are cached in fields guarded by LOCK and dropped
 * by clearCache. A separate test action checks the credentials with a throwaway client.
 */
package com.solrevex.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AmazonS3Connection extends AbstractConfigurable {
	private AmazonS3 client;
	public static final String AMAZON_S3_FOLDER_NAME = "Amazon S3";
	private List<AmazonS3File> listOfBuckets;
	private List<AmazonS3File> listOfLastFiles;
	private String lastFolderName;

	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList = new LinkedList<>();
	/**
	 * Guards listOfBuckets, lastFolderName and listOfLastFiles together, so a reader never sees
	 * one cache field updated without the others.
	 */
	private Object LOCK = new Object();

	public AmazonS3Connection() {
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;
				try {
					// Uses a fresh client, not the stored one, and shuts it down in finally so
					// testing never replaces the current connection.
					AmazonS3 testClient = createConnectionInstance();
					try {
						testClient.listBuckets();
					} finally {
						testClient.shutdown();
					}
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.success.label");

				} catch (AmazonServiceException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure.label",
							e.getErrorCode());
				}
				return new SimpleActionResult(message, result);
			}
		};
	}

	/**
	 * Resets the caching structure.
	 */
	public void clearCache() {
		// Clears only once a client exists; before that getBuckets and getFiles never fill the
		// caches.
		if (isConnected()) {
			synchronized (LOCK) {
				listOfBuckets = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	public boolean isConnected() {
		return client != null;
	}

	/**
	 * This creates a new client instance and keeps it as the current connection.
	 *
	 * @return the new client
	 * @throws AmazonServiceException
	 */
	public AmazonS3 createConnection() throws AmazonServiceException {
		client = createConnectionInstance();
		return client;
	}

	private AmazonS3 createConnectionInstance() throws AmazonServiceException {

		String accessKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_ACCESS_KEY_ID);
		String secretKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_SECRET_KEY);
		String region = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_REGION);
		AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));

		// Regions.fromName throws IllegalArgumentException for a name it does not know; the
		// configurator offers only names taken from Regions, so stored values match.
		client.setRegion(Region.getRegion(Regions.fromName(region)));

		return client;
	}

	public char getDelimiterChar() {
		// Only the first character of the delimiter parameter is used; getDelimiter wraps it back
		// into a one-character string.
		return getParameter(AmazonS3ConnectionConfigurator.PARAMETER_DELIMITER).charAt(0);
	}

	public String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/**
	 * Lists all accessible buckets. If none can be found, an empty list is returned.
	 *
	 * @throws AmazonClientException
	 */
	public List<AmazonS3File> getBuckets() throws AmazonClientException {
		synchronized (LOCK) {
			// Listed once per cache lifetime; with no client and no cache the method falls through
			// to the empty list.
			if (listOfBuckets == null && isConnected()) {
				listOfBuckets = new LinkedList<AmazonS3File>();
				for (Bucket bucket : client.listBuckets()) {

					// With delimiter "/" and bucket "data" the entry path is "/Amazon S3/data",
					// which is how getFiles and the file system view address it.
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar()
							+ bucket.getName(), true);
					file.setLastModified(bucket.getCreationDate().getTime());
					listOfBuckets.add(file);
				}
			}
			if (listOfBuckets != null) {
				// Returns a copy so callers can change their list without touching the cache.
				return new LinkedList<>(listOfBuckets);
			} else {
				return Collections.emptyList();
			}
		}
	}

	/**
	 * Returns a list of files and folders in the folder given by path. Note that the path must have the following
	 * structure: "/[BUCKET]/[SUBFOLDER]". If the path is null or empty, an {@link IllegalArgumentException} is thrown.
	 * If not connected, an empty list is returned. The listing of the last requested folder is cached.
	 *
	 * @throws AmazonClientException
	 */
	public List<AmazonS3File> getFiles(String path) throws AmazonClientException {
		if (!isConnected()) {
			return Collections.emptyList();
		}
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
		synchronized (LOCK) {
			// A repeated request for the same path returns the cached list without contacting S3.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			} else {
				String bucketName = getBucketName(path);
				String subfolder = getFileName(path);
				// The prefix must end with the delimiter so that only keys inside the folder
				// match: path "/data/reports" gives bucket "data" and prefix "reports/", while
				// "/data" gives an empty prefix that lists the bucket root.
				if (!"".equals(subfolder)) {
					subfolder = subfolder + getDelimiter();
				}
				List<AmazonS3File> files = new LinkedList<AmazonS3File>();

				ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(subfolder)
						.withDelimiter(getDelimiter());
				ObjectListing objects = client.listObjects(listObjectsRequest);
				boolean onceMore = true;
				// onceMore makes the body run for the first batch even when it is not truncated;
				// each truncated batch is followed by fetching the next one, and the loop ends
				// after the first untruncated batch is processed.
				while (objects.isTruncated() || onceMore) {
					for (String folder : objects.getCommonPrefixes()) {
						if (folder.endsWith(getDelimiter())) {
							// A common prefix like "reports/q1/" loses its trailing delimiter,
							// giving the folder entry "/Amazon S3/data/reports/q1".
							folder = folder.substring(0, folder.length() - 1);
						}
						files.add(new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucketName
								+ getDelimiterChar() + folder, true));
					}
					for (S3ObjectSummary os : objects.getObjectSummaries()) {
						AmazonS3File file = new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar()
								+ bucketName + getDelimiterChar() + os.getKey(), false);
						file.setLastModified(os.getLastModified().getTime());
						file.setSizeInBytes(os.getSize());

						files.add(file);
					}

					if (objects.isTruncated()) {
						objects = client.listNextBatchOfObjects(objects);
					} else {
						onceMore = false;
					}

				}
				// caching
				lastFolderName = path;
				// Remembering the path with its listing lets the next identical request hit the
				// cache.
				listOfLastFiles = files;
				return files;
			}
		}

	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return actionList;
	}

	@Override
	public String getTypeId() {
		return AmazonS3ConnectionConfigurator.TYPE_ID;
	}

	/**
	 * Returns the bucket name for a given path. Schema: /[BUCKET]/[SUBFOLDER]
	 */
	public String getBucketName(String path) {
		// Example: "/data/a/b" becomes "data/a/b", whose first delimiter at index 4 yields "data";
		// a path with no further delimiter is all bucket.
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			return path.substring(0, index);
		} else {
			return path;
		}
	}

	/**
	 * Returns the file name of a given path. Returns an empty String, if no file name can be found. Schema: /[BUCKET]/[FILE]
	 */
	public String getFileName(String path) {
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			// For "/data/a/b" this returns "a/b"; for "/data" it returns "".
			return path.substring(path.indexOf(getDelimiter()) + 1);
		} else {
			return "";
		}
	}

}
