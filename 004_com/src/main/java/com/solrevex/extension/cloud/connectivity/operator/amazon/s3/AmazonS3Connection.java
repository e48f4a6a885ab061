/*
 * Holds an Amazon S3 client built from the configured access key, secret key, region and folder
 * delimiter. It serves bucket and folder listings as AmazonS3File paths of the form delimiter,
 * "Amazon S3", delimiter, bucket, delimiter, key. createConnection must run before any listing,
 * since getBuckets, getFiles and checkIfParentExists return empty or false while the client is
 * null. The bucket list and the most recently listed folder are cached under one lock, and
 * clearCache drops them. The test action builds a separate short-lived client and lists buckets to
 * check the settings.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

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

	// caching
	private List<AmazonS3File> listOfBuckets;
	/**
	 * Cache of a single folder listing, valid only for the path stored in lastFolderName.
	 */
	private List<AmazonS3File> listOfLastFiles;
	private String lastFolderName;
	
	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList = new LinkedList<>();
	
	/**
	 * Guards all three cache fields and the S3 calls that fill them.
	 */
	private Object LOCK = new Object();
	
	
	public AmazonS3Connection() {
		this.testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {

				ActionResult.Result result = null;
				String message = null;
				try {
					AmazonS3 testClient = createConnectionInstance();
					try {
						// Any listBuckets call that returns counts as success; the client is shut
						// down even when the call throws.
						testClient.listBuckets();
					} finally {
						testClient.shutdown();
					}
					
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.success.label");
										
				} catch(AmazonServiceException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure.label", e.getErrorCode());
				}

				return new SimpleActionResult(message, result);
			}
		};
	}

	public void clearCache() {
		// Nothing is cleared while no client exists.
		if(isConnected()) {
			synchronized (LOCK) {
				this.listOfBuckets = null;
				this.lastFolderName = null;
				this.listOfLastFiles = null;
			}
		}
	}
	
	public boolean isConnected() {
		return this.client != null;
	}
						
	public AmazonS3 createConnection() throws AmazonServiceException {
		this.client = createConnectionInstance();
		return this.client;
	}
	
	private AmazonS3 createConnectionInstance() throws AmazonServiceException {
		String accessKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_ACCESS_KEY_ID);			
		String secretKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_SECRET_KEY);
		String region = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_REGION);
		AmazonS3 client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
		// Regions.fromName maps the configured name to the enum; the configurator offers exactly
		// the names of Regions.values().
		client.setRegion(Region.getRegion(Regions.fromName(region)));
		return client;
	}
	
	public char getDelimiterChar() {
		// Only the first character of the delimiter parameter is used; an empty value makes
		// charAt(0) throw StringIndexOutOfBoundsException.
		return getParameter(AmazonS3ConnectionConfigurator.PARAMETER_DELIMITER).charAt(0);
	}
	
	public String getDelimiter() {
		return getDelimiterChar() + "";
	}
	
	public List<AmazonS3File> getBuckets() throws AmazonClientException {
		synchronized (LOCK) {
			// Buckets are fetched once per cache lifetime; without a client the cache stays null
			// and an empty list is returned.
			if(this.listOfBuckets == null && isConnected()) {
				this.listOfBuckets = new LinkedList<AmazonS3File>();
				for(Bucket bucket : this.client.listBuckets()) {
					// With delimiter '/' and bucket "data", this gives the directory path "/Amazon
					// S3/data".
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucket.getName(), true);
					file.setLastModified(bucket.getCreationDate().getTime());
					listOfBuckets.add(file);
				}
			}
			if(this.listOfBuckets != null) {
				// Callers get a copy, so they cannot change the cached list.
				return new LinkedList<AmazonS3File>(this.listOfBuckets);
			} else {
				return Collections.emptyList();
			}
		}
	}
	
	public List<AmazonS3File> getFiles(String path) throws AmazonClientException {
		if(!isConnected()) {
			return Collections.emptyList();
		}
		if(path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
		synchronized (LOCK) {
			
			// A repeat request for the last path returns the cached list itself without calling
			// S3.
			if(path.equals(this.lastFolderName) && listOfLastFiles != null) {				
				return this.listOfLastFiles;
			}
			
			// For path "data/reports", the bucket is "data" and the prefix becomes "reports/"; for
			// "data" alone the prefix stays empty and the bucket's top level is listed.
			String bucketName = getBucketName(path);
			String subfolder = getFileName(path);
			if(!"".equals(subfolder)) {
				subfolder += getDelimiter();
			}
			
			List<AmazonS3File> files = new LinkedList<AmazonS3File>();
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(subfolder).withDelimiter(getDelimiter());
			ObjectListing objects = client.listObjects(listObjectsRequest);
			// onceMore makes the body run for the first batch even when it is not truncated. Each
			// truncated batch fetches the next one, and the loop ends after a non-truncated batch
			// is processed.
			boolean onceMore = true;
			while(objects.isTruncated() || onceMore) {
				// Common prefixes are the folders directly under the prefix, given as full keys.
				// The trailing delimiter is stripped, so "reports/2020/" becomes the path "/Amazon
				// S3/data/reports/2020".
				for (String folder : objects.getCommonPrefixes()) {
					if(folder.endsWith(getDelimiter())) {
						folder = folder.substring(0, folder.length() - 1);
					}
					files.add(new AmazonS3File(getDelimiterChar() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucketName + getDelimiterChar() + folder, true));
				}
				// Object keys already contain the prefix, so each path is built from the bucket
				// and the full key.
				for (S3ObjectSummary os : objects.getObjectSummaries()) {
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucketName + getDelimiterChar() + os.getKey(), false);
					file.setLastModified(os.getLastModified().getTime());
					file.setSizeInBytes(os.getSize());
					files.add(file);
				}
				if(objects.isTruncated()) {
					objects = client.listNextBatchOfObjects(objects);
				} else {
					onceMore = false;
				}
			}	
			// Only a completed listing is cached; an exception from S3 leaves the previous cache
			// in place.
			this.lastFolderName = path;
			this.listOfLastFiles = files;
			return files;
		}
	}
	
	/**
	 * Reports whether the folder holding path has any entries. For "data/reports/a.csv" it lists
	 * prefix "reports/"; for "data/a.csv" the prefix is empty and the bucket root is listed; a
	 * bare bucket name gives false.
	 */
	public boolean checkIfParentExists(String path) {
		if(!isConnected() || path == null || "".equals(path.trim())) {
			return false;
		} 
		synchronized (LOCK) {
			String bucketName = getBucketName(path);
			String subfolder = getFileName(path);
			if(subfolder.isEmpty() || subfolder.equals(getDelimiter())) {
				return false;
			}

			int index = subfolder.lastIndexOf(getDelimiterChar());
			subfolder = index == -1 ? "" : subfolder.substring(0, index);
			if(!"".equals(subfolder)) {
				subfolder += getDelimiter();
			}

			try {		
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(subfolder).withDelimiter(getDelimiter());
				ObjectListing objects = client.listObjects(listObjectsRequest);
				int count = 0;
				count += objects.getCommonPrefixes().size();
				count += objects.getObjectSummaries().size();

				// Only the first page is counted, which suffices because a single entry proves the
				// parent exists.
				if(count <= 0) {
					return false;
				} else {
					return true;
				}
			} catch (AmazonClientException e) {
				return false;
			}			
		}
	}

	
	@Override
	public TestConfigurableAction getTestAction() {
		return this.testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return this.actionList;
	}

	@Override
	public String getTypeId() {
		return AmazonS3ConnectionConfigurator.TYPE_ID;
	}
	
	/**
	 * Just extracts the bucket name from a path
	 */
	public String getBucketName(String path) {
		if(path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		// For example, "/data/reports/a.csv" gives "data"; a path with no further delimiter is
		// returned whole as the bucket name.
		int index = path.indexOf(getDelimiter());
		if(index > 0) {
			return path.substring(0, index);
		} else {
			return path;
		}
	}

	
	/**
	 * Just extracts the file name of a path
	 */
	public String getFileName(String path) {
		if(path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		
		int index = path.indexOf(getDelimiter());
		if(index > 0) {
			// For example, "/data/reports/a.csv" gives "reports/a.csv", while a path naming only a
			// bucket gives "".
			return path.substring(path.indexOf(getDelimiter()) + 1);
		} else {
			return "";
		}
	}
}
