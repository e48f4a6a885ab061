/*
 * Lists the objects under one folder of an S3 bucket, downloads each one whose key passes the
 * inherited filter fully into memory, and hands it to the inherited per-iteration step as a
 * buffered file object. doWork stores the folder parameter in filePath before delegating to the
 * superclass loop, and iterate falls back to that path when it gets no parent. Each iterate call
 * resolves the named connection again, normalizes the folder into a key prefix, pages through the
 * listing, optionally recurses into sub-prefixes, and then processes the files of the current
 * level. S3 service errors become user errors chosen by HTTP status code.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * Iterates over all files in the specified Amazon S3 folder
 * 
 *
 */
@LicenseConstraint(
		productId = "rapidminer-[^\\-]+",
		constraintId = "connectors",
		value = "BIZZ_APP_READERS")
public class AmazonS3LoopFiles extends AbstractFileIterator {
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "folder";

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructs a new {@link com.solrevex.operator.Operator} with the given description.
	 * 
	 * @param description
	 */
	public AmazonS3LoopFiles(OperatorDescription description) {
		super(description);
	}

    /**
     * Root folder path read in doWork; iterate uses it only when called with a null parent.
     */
    private String filePath;

    /**
     * Read the "folder" parameter and initiate the loop.
     */
    @Override
    public void doWork() throws OperatorException {
        // Must be assigned before super.doWork, because the iteration started there relies on this
        // field for its starting folder.
        filePath = getParameterAsString(PARAMETER_FILE);
        super.doWork();
    }

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException {

        // A null parent marks the top level; recursive calls below always pass a String path.
        if (currentParent == null) {
            currentParent = filePath;
        }
        String dir = (String) currentParent;
		AmazonS3Connection connection = null;
		try {
			connection = (AmazonS3Connection) ConfigurationManager.getInstance()
					.lookup("cloud-amazon-s3", getParameterAsString(PARAMETER_CONNECTION),
							getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}
		// Normalizes the path into an S3 key prefix, e.g. dir "/mybucket/data" with delimiter "/"
		// gives "mybucket/data", then "/data", then "data", then "data/"; each strip removes one
		// character for the delimiter.
		String delimiter = connection.getDelimiter();
		String bucketName = connection.getBucketName(dir);
		String folder = dir;
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}
		if (folder.startsWith(bucketName)) {
			folder = folder.substring(bucketName.length());
		}
		if (folder.startsWith(delimiter)){
			folder = folder.substring(1);
		}
		// An empty folder stays empty so the prefix covers the whole bucket root instead of
		// becoming a lone delimiter.
		if (!folder.endsWith(delimiter) && !folder.isEmpty()) {
			folder += delimiter;
		}

		try {
			AmazonS3 client = connection.createConnection();
	        // With both prefix and delimiter set, object summaries hold only direct children of
	        // the folder, while deeper keys are rolled up into common prefixes that the recursion
	        // uses as subfolders.
	        ListObjectsRequest listObjectsRequest =
	                new ListObjectsRequest()
	                        .withBucketName(bucketName)
	                        .withPrefix(folder)
	                        .withDelimiter(delimiter);
	        ObjectListing listObjects;
	        List<S3ObjectSummary> fullNames = new LinkedList<>();
			List<String> folderNames = new LinkedList<>();
	        // fetch all pages of the listing
	        do {
	            listObjects = client.listObjects(listObjectsRequest);
				fullNames.addAll(listObjects.getObjectSummaries());
				folderNames.addAll(listObjects.getCommonPrefixes());
	            // Each listing returns one page; the next marker makes the following request
	            // resume after it, and the loop stops once a page is not truncated.
	            listObjectsRequest.setMarker(listObjects.getNextMarker());
	        } while (listObjects.isTruncated());
			if (recursive) {
				for (String folderName : folderNames) {
					// Common prefixes already end in the delimiter, so "data/sub/" becomes
					// "mybucket/data/sub/", which the normalization above turns back into the
					// prefix "data/sub/"; subfolders are walked before this level's files.
					iterate(bucketName + delimiter + folderName, filter, iterateSubDirs, iterateFiles, recursive);
				}
			}
	        for (S3ObjectSummary sum : fullNames) {
	        	// fileName is the full object key, including the folder prefix, not just its last
	        	// segment.
	        	String fileName = sum.getKey();
	        	String fullPath = sum.getBucketName() + delimiter + sum.getKey();
	        	String parentPath = folder;
	        	// check matches filter
				if(matchesFilter(filter, fileName, fullPath, parentPath)) {
    	        	// get the file object
    				S3Object fileObject = client.getObject(sum.getBucketName(), sum.getKey());
    				// The whole object is read into a byte array before the iteration step runs,
    				// so each file must fit in memory.
    				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    				Tools.copyStreamSynchronously(fileObject.getObjectContent(), buffer, true);
    			
    				// create a buffered file object
    				BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
    				
    				doWorkForSingleIterationStep(fileName, fullPath, parentPath, result);
	        	}
	        }
		} catch (AmazonServiceException ase) {
			// 403 and 404 messages carry the normalized prefix and bucket; 401 and other codes do
			// not.
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else {
				if (ase.getStatusCode() == 403) {
					throw new UserError(this, ase, "amazon.request_reject.forbidden", folder, bucketName);
				} else {
					if (ase.getStatusCode() == 404) {
						throw new UserError(this, ase, "amazon.request_reject.not_found", folder, bucketName);
					} else {
						throw new UserError(this, ase, "amazon.request_reject");
					}
				}
			}
		} catch (AmazonClientException ace) {
			// Must follow the service exception catch, since in the SDK a service exception is
			// also a client exception.
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		} catch (IOException e) {
			// Raised by the stream copy when the download breaks off.
			throw new UserError(this, e, "amazon.download_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Connection and folder come first, followed by the superclass parameters that remain
		// after filtering.
		List<ParameterType> parameterTypes = new LinkedList<>();
		
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3");
		type.setOptional(false);
		parameterTypes.add(type);
		
		type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from Amazon S3 to iterate over.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		((ParameterTypeRemoteFile) type).setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();

		// Removal goes through the iterator so the list can be changed while it is traversed.
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
			// hide the option for iterating over subdirectories, but keep the recursive option
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
			// hide the option for iterating over files
			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}
		parameterTypes.addAll(superTypes);

		return parameterTypes;
	}
}
