/*
 * Downloads a single S3 object, named by the file parameter, into memory and delivers it as a
 * buffered file object on the "file" output port. The connection is looked up from configuration
 * on every run and splits the path into bucket and key. The output port gets its metadata from a
 * rule added in the constructor, so downstream operators see a file object before execution.
 * Service errors are translated into user errors by HTTP status code.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Downloads a file from Amazon S3 and delivers a {@link FileObject} to the output port.
 * 
 *
 */
@LicenseConstraint(
		productId = "rapidminer-[^\\-]+",
		constraintId = "connectors",
		value = "BIZZ_APP_READERS")
public class AmazonS3Reader extends Operator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	/**
	 * Field initializers run before the constructor body, so this port already exists when the
	 * metadata rule is registered against it.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);
	
	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructs a new {@link Operator} with the given description.
	 * 
	 * @param description
	 */
	public AmazonS3Reader(OperatorDescription description) {
		super(description);
		// Declares a fresh FileObject on the output port so metadata is known without running the
		// download.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
	}
	
	/**
	 * Downloads the file from Amazon S3
	 */
	@Override
	public void doWork() throws OperatorException {
		AmazonS3Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			connection = (AmazonS3Connection) ConfigurationManager.getInstance()
					.lookup("cloud-amazon-s3", getParameterAsString(PARAMETER_CONNECTION),
							getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}
		// The connection derives both bucket and key from the single path parameter.
		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);

		try {
			// Instantiating a new client
			AmazonS3 client = connection.createConnection();
			
			S3Object fileObject = client.getObject(bucketName, fileName);
			// The full object content is copied into memory before anything is delivered.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			Tools.copyStreamSynchronously(fileObject.getObjectContent(), buffer, true);
		
			// create a buffered file object
			BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			
			// delivering the file
			fileOutputPort.deliver(result);
		} catch (AmazonServiceException ase) {
			// 403 and 404 messages name the key and bucket so the user can see which object
			// failed.
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else {
				if (ase.getStatusCode() == 403) {
					throw new UserError(this, ase, "amazon.request_reject.forbidden", fileName, bucketName);
				} else {
					if (ase.getStatusCode() == 404) {
						throw new UserError(this, ase, "amazon.request_reject.not_found", fileName, bucketName);
					} else {
						throw new UserError(this, ase, "amazon.request_reject");
					}
				}
			}
		} catch (AmazonClientException ace) {
			// Placed after the service exception catch because a service exception is itself a
			// client exception.
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		} catch (IOException e) {
			// Raised when copying the object content into the buffer fails.
			throw new UserError(this, e, "amazon.download_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Connection and file parameters are appended after the inherited parameters.
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3");
		type.setOptional(false);
		parameterTypes.add(type);
		
		type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from Amazon S3.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		return parameterTypes;
	}
}
