/*
 * Uploads the file object arriving on the input port to Dropbox at the path set in the file
 * parameter, then passes that same object on to the output port. The connection parameter names a
 * stored configuration of type "cloud-dropbox". That configuration supplies the Dropbox client,
 * which is reused if the connection already holds one and created otherwise. The overwrite flag
 * picks the write mode. The pass-through rule set up in the constructor matches what doWork does
 * at run time, since it delivers the very object it read.
 */
package com.solrevex.operator.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@LicenseLevel(productId="rapidminer-[^\\-]+", precedence=200, i18nKey="dropbox")
@LicenseConstraint(constraintId="cloud_subscription", productId="solrevex-extension-cloud-execution", value="", i18nKey="dropbox")
public class DropboxWriter extends Operator {
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	public static final String PARAMETER_OVERWRITE = "overwrite";
	
	private InputPort fileInputPort = this.getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");
	
	
	public DropboxWriter(OperatorDescription description) {
		super(description);
		// Declares that whatever reaches the input port is what leaves the output port, which is
		// what doWork does by delivering the unchanged file object.
		this.getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
        DropboxConnection connection = null;
        String file = getParameterAsString(PARAMETER_FILE);
        boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);
        try {
        	// The repository accessor is passed only when the operator sits inside a process, and
        	// null otherwise. A failed lookup is turned into a UserError before any upload is
        	// tried.
        	connection = (DropboxConnection) ConfigurationManager.getInstance().lookup("cloud-dropbox", getParameterAsString(PARAMETER_CONNECTION), getProcess() != null ? getProcess().getRepositoryAccessor() : null);
        } catch (ConfigurationException e) {
        	throw new UserError(this, e, "cloud.dropbox.configuration_error");
        }
        
        try {
        	// Reuses the client already held by the connection so repeated runs do not build a new
        	// one each time.
        	DbxClient client = connection.getClientInstance();
        	if (client == null) {
        		client = connection.createClient();
        	}
        	InputStream inputStream = fileObject.openStream();
        	
        	// force() replaces any existing file at the path, while add() keeps it and stores the
        	// new file under a different name.
        	DbxWriteMode writeMode = null;
        	if (overwrite) {
        		writeMode = DbxWriteMode.force();
        	} else {
        		writeMode = DbxWriteMode.add();
        	}
        	
        	// Dropbox paths are absolute from the root, so a value such as "reports/a.csv" becomes
        	// "/reports/a.csv".
        	if (!file.startsWith("/")) {
        		file = "/" + file;
        	}
        	// The declared length comes from the file object, and the stream is closed in finally
        	// whether the upload succeeds or throws.
        	try {
        		client.uploadFile(file, writeMode, fileObject.getLength(), inputStream);
        	} finally {
        		inputStream.close();
        	}
        } catch (DbxException dbxe) {
        	// Dropbox SDK errors are reported as connection failures, while I/O errors from
        	// opening, reading or closing the stream are reported as upload failures.
        	throw new UserError(this, "cloud.dropbox.connection_failed", new Object[] { dbxe.getMessage() });
        } catch (IOException ioe) {
        	throw new UserError(this, "cloud.dropbox.upload_failed", new Object[] { ioe.getMessage() });
        }
        
        // Reached only after a successful upload, so nothing is delivered when the upload fails.
        this.fileOutputPort.deliver(fileObject);
	}
	
	@Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        
        // Offers stored configurations of type "cloud-dropbox", the same type id that doWork uses
        // for its lookup.
        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.connection.message"), "cloud-dropbox");
        type.setOptional(false);
        parameterTypes.add(type);
        

        type = new ParameterTypeRemoteFile(PARAMETER_FILE,  I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.folderpath_read.message"), new DropboxFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        parameterTypes.add(type);

        // Defaults to false, so uploads use add mode unless the user enables overwriting.
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.overwrite.message"), false));
        
        return parameterTypes;
    }

}
