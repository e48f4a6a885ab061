/*
 * Uploads the file object arriving on the "file" input port to the S3 bucket and key given by the
 * file parameter, then passes the same object unchanged to the output port. The connection is
 * looked up on every run and splits the path into bucket and key; keys with doubled delimiters are
 * rejected before any request. The upload metadata carries the process encoding and, if given, a
 * content type. Service errors are mapped to user errors by HTTP status code.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.license.annotation.LicenseConstraint;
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
 * Uploads files to Amazon S3.
 * 
 *
 */
@LicenseConstraint(
		productId = "rapidminer-[^\\-]+",
		constraintId = "connectors",
		value = "BIZZ_APP_WRITERS")
public class AmazonS3Writer extends Operator {
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	
	/**
	 * Optional content type; blank values leave it unset on the uploaded object.
	 */
	public static final String PARAMETER_CONTENT_TYPE = "content_type";

	
	/**
	 * Input and output ports share the name "file"; a pass-through rule links their metadata.
	 */
	private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructs a new {@link Operator} with the given description.
	 * 
	 * @param description
	 */
	public AmazonS3Writer(OperatorDescription description) {
		super(description);
		// Output metadata mirrors the input, since the same object is forwarded.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	/**
	 * Uploads the file to Amazon S3
	 */
	@Override
	public void doWork() throws OperatorException {
		// The input file is fetched before any parameter or connection work.
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AmazonS3Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		String contentType = getParameterAsString(PARAMETER_CONTENT_TYPE);
		try {
			connection = (AmazonS3Connection) ConfigurationManager.getInstance()
					.lookup("cloud-amazon-s3", getParameterAsString(PARAMETER_CONNECTION),
							getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}
		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);

		// Rejects keys with an empty path segment, e.g. "reports//q1.csv" when the delimiter is
		// "/".
		if (fileName.contains(connection.getDelimiter() + connection.getDelimiter())) {
			throw new UserError(this, "amazon.path_delimiter", fileName);
		}

		try {
			// Instantiating a new client
			AmazonS3 client = connection.createConnection();
			ObjectMetadata fileMD = new ObjectMetadata();
			// Content encoding is taken from the encoding setting of the process root operator.
			fileMD.setContentEncoding(Encoding.getEncoding(this.getRoot()).name());
			
			// Null, empty or whitespace-only content types are skipped rather than sent.
			if (contentType != null && !"".equals(contentType.trim())) {				
				fileMD.setContentType(contentType);
			}
			// The object content is streamed from the file object directly into the put request.
			client.putObject(bucketName, fileName, fileObject.openStream(), fileMD);
		} catch (AmazonServiceException ase) {
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else {
				if (ase.getStatusCode() == 403) {
					throw new UserError(this, ase, "amazon.request_reject.forbidden", filePath, bucketName);
				} else {
					if (ase.getStatusCode() == 404) {
						// Unlike the reader, a 404 here is reported as a missing bucket and names
						// only the bucket.
						throw new UserError(this, ase, "amazon.request_reject.bucket_not_found", bucketName);
					} else {
						// The generic error includes the service message, status code and error
						// code.
						throw new UserError(this, ase, "amazon.request_reject", ase.getMessage(), ase.getStatusCode(), ase.getErrorCode());
					}
				}
			}
		} catch (AmazonClientException ace) {
			// Must stay after the service catch, which handles the more specific subtype.
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		}
		// Reached only after a successful upload; every failure above throws first, so nothing is
		// delivered then.
		fileOutputPort.deliver(fileObject);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// New parameters are appended after those inherited from the superclass.
		List<ParameterType> parameterTypes = super.getParameterTypes();
		
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3");
		type.setOptional(false);
		parameterTypes.add(type);
		
		type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename for the file on Amazon S3.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		
		type = new ParameterTypeString(PARAMETER_CONTENT_TYPE, "The content-type for the file, e.g. 'text/plain'", true, true);
		parameterTypes.add(type);
		return parameterTypes;
	}
}
