/*
 * Downloads one object from an Amazon S3 bucket into memory and delivers it as a file object on
 * the single output port. doWork first resolves the named S3 connection configuration. It then
 * lets that connection split the file parameter into bucket and key, opens a client, copies the
 * object's content into a byte buffer and wraps the bytes. Service rejections are turned into user
 * errors by HTTP status, while client and I/O failures get their own messages. The file parameter
 * is browsed through an S3 file-system view bound to this operator.
 */
package com.solrevex.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.license.annotation.LicenseLevel;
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
 * <p>
 * This operator connects with the Amazon S3 service and reads an object.
 * </p>
 *
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "amazonS3")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "amazonS3")
public class AmazonS3Reader extends Operator {
	
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";


	/**
	 * Created during field initialisation, so the port already exists when the constructor
	 * registers its metadata rule.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public AmazonS3Reader(OperatorDescription description) {
		super(description);
		// With no input to pass metadata through, this rule announces a fresh FileObject at the
		// output during design-time checks.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
	}

	@Override
	public void doWork() throws OperatorException {
        AmazonS3Connection connection = null;
        String filePath = getParameterAsString(PARAMETER_FILE);
        try {
			// The configuration is looked up under the type id "cloud-amazon-s3" by the name set
			// in the connection parameter; a lookup failure stops the operator here, before any
			// path splitting or network call.
			connection = ConfigurationManager.getInstance().lookup("cloud-amazon-s3", getParameterAsString(PARAMETER_CONNECTION), this.getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}
		
		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);
		AmazonS3 client;
		try {
			client = connection.createConnection();
			S3Object fileObject = client.getObject(bucketName, fileName);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The whole object is held in memory before delivery, so the object size is bounded by
			// the available heap.
			Tools.copyStreamSynchronously(fileObject.getObjectContent(), buffer, true);
			BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			this.fileOutputPort.deliver(result);
        } catch (AmazonServiceException ase) {
        	// Statuses are checked in order 401, 403, 404; any other status falls through to the
        	// generic rejection. For example, a missing key answered with 404 gives the not-found
        	// message naming the key and the bucket.
        	if (ase.getStatusCode() == 401) {
        		throw new UserError(this, ase, "amazon.request_reject.unauthorized");
        	}
        	if (ase.getStatusCode() == 403) {
        		throw new UserError(this, ase, "amazon.request_reject.forbidden", new Object[] {fileName, bucketName});
        	}
        	if (ase.getStatusCode() == 404) {
        		throw new UserError(this, ase, "amazon.request_reject.not_found", new Object[] {fileName, bucketName});
        	}
        	throw new UserError(this, ase, "amazon.request_reject");
        	
        } catch (AmazonClientException ace) {
        	// This catch must follow the service-exception catch, because in the AWS SDK the
        	// service exception is a subclass of the client exception.
        	throw new UserError(this, ace, "amazon.connection_failed", new Object[] {ace.getMessage()});
        } catch (IOException e) {
        	// Raised while copying the object content into the buffer.
        	throw new UserError(this, e, "amazon.download_failed", new Object[] {e.getMessage()});
        }
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterType type;
		
		// Required, and limited to configurations of the same type id that doWork looks up.
		type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3");
		type.setOptional(false);
		parameterTypes.add(type);
		
		// The view gets this operator so that browsing can reach the connection chosen in the
		// parameter above.
		type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, 
				"The filename of the file to download from Amazon S3.", 
				new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		return parameterTypes;
	}
	
 
}
