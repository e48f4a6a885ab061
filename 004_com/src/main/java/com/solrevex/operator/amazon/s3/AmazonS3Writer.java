/*
 * Uploads the file object arriving at the input port to Amazon S3 and then passes that same object
 * on unchanged. doWork reads the input and parameters, resolves the named S3 connection, and
 * splits the file parameter into bucket and key. It rejects keys that contain a doubled delimiter.
 * It then builds object metadata from the process encoding and an optional content type and
 * streams the object's content to S3. Service rejections are mapped by HTTP status much as in the
 * reader, but here a 404 is reported as a missing bucket. The generic case also carries the
 * service message, status and error code.
 */
package com.solrevex.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.io.Encoding;

import java.util.List;

/**
 * <p>
 * This operator connects with the Amazon S3 service and writes
 * a file object.
 * </p>
 *
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "amazonS3")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "amazonS3")
public class AmazonS3Writer extends Operator {
	
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	public static final String PARAMETER_CONTENT_TYPE = "content_type";


	/**
	 * Accepts only FileObject data, which doWork reads back with the same class.
	 */
	private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public AmazonS3Writer(OperatorDescription description) {
		super(description);
		// Input metadata is copied to the output, matching doWork delivering the received object
		// itself after the upload.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		
		FileObject fileObject = this.fileInputPort.getData(FileObject.class);
		AmazonS3Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		// Optional; may be null or blank, which the metadata step below tolerates.
		String contentType = getParameterAsString(PARAMETER_CONTENT_TYPE);
		try {
			connection = ConfigurationManager.getInstance().lookup("cloud-amazon-s3", getParameterAsString(PARAMETER_CONNECTION), this.getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}

		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);
		
		// Keys with two delimiters in a row are refused before any network call; with a delimiter
		// of "/", a key such as "data//a.csv" raises this error while "data/a.csv" passes.
		if (fileName.contains(connection.getDelimiter()+connection.getDelimiter())) {
			throw new UserError(this, "amazon.path_delimiter", new Object[] {fileName});
		}
		
		AmazonS3 client;
		try {
			client = connection.createConnection();
			// The content encoding is always set from the process root, while the content type is
			// set only when one is given.
			ObjectMetadata fileMD = new ObjectMetadata();
			// Set the encoding of the process
			fileMD.setContentEncoding(Encoding.getEncoding(this.getRoot()).name());
			// A null or whitespace-only content type leaves the metadata content type unset, so "
			// " is treated the same as no value.
			if (contentType != null && !"".equals(contentType.trim())) {
				fileMD.setContentType(contentType);
			}
			
			// The body is read from a stream opened on the input object, so the bytes are not
			// buffered here first.
			client.putObject(bucketName, fileName, fileObject.openStream(), fileMD);
        } catch (AmazonServiceException ase) {
        	if (ase.getStatusCode() == 401) {
        		throw new UserError(this, ase, "amazon.request_reject.unauthorized");
        	}
        	if (ase.getStatusCode() == 403) {
        		throw new UserError(this, ase, "amazon.request_reject.forbidden", new Object[] {filePath, bucketName});
        	}
        	if (ase.getStatusCode() == 404) {
        		// Only the bucket name goes into this message, since a 404 on upload is reported
        		// as a missing bucket rather than a missing key.
        		throw new UserError(this, ase, "amazon.request_reject.bucket_not_found", new Object[] {bucketName});
        	}
        	// Unlike the reader, the catch-all rejection passes the service message, HTTP status
        	// and service error code to the user message.
        	throw new UserError(this, ase, "amazon.request_reject", new Object[] {ase.getMessage(), ase.getStatusCode(), ase.getErrorCode()});
        	
        } catch (AmazonClientException ace) {
        	throw new UserError(this, ace, "amazon.connection_failed", new Object[] {ace.getMessage()});
        }
		// Reached only when the upload succeeded, because every failure above throws a user error
		// first.
		this.fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterType type;
		
		type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3");
		type.setOptional(false);
		parameterTypes.add(type);
		
		type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, 
				"The filename for the file on Amazon S3.", 
				new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		
		// Optional text parameter; an empty value means no content type is stored.
		type = new ParameterTypeString(PARAMETER_CONTENT_TYPE, "The content-type for the file, e.g. 'text/plain'", true, true);
		parameterTypes.add(type);
		
		return parameterTypes;
	}
	
 
}
