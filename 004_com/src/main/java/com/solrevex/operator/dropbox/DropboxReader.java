/*
 * Downloads one Dropbox file into memory and delivers it as a file object. doWork prefixes the
 * path with the Dropbox separator when missing and looks up the named Dropbox connection. It
 * reuses that connection's client or creates one, writes the file into a byte buffer and wraps the
 * bytes. A missing file, Dropbox failures and I/O failures each become a distinct user error. The
 * connection parameter key is also read by DropboxFileSystemView when the file parameter is
 * browsed.
 */
package com.solrevex.operator.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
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
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * <p>
 * This operator reads an object from a Dropbox service and write
 * it into a File object.
 * </p>
 *
 */
@LicenseLevel(productId = "rapidminer-[^\\-]+", precedence = 200, i18nKey = "dropbox")
@LicenseConstraint(productId = "solrevex-extension-cloud-execution", constraintId = "cloud_subscription", value = "", i18nKey = "dropbox")
public class DropboxReader extends Operator {
	
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	
	
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public DropboxReader(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
	}

	@Override
	public void doWork() throws OperatorException {
        DropboxConnection connection = null;
        String file = getParameterAsString(PARAMETER_FILE);
        // Dropbox paths must be absolute, so "docs/a.csv" becomes "/docs/a.csv", while
        // "/docs/a.csv" is kept as it is.
        if (!file.startsWith(DropboxConnection.DROPBOX_FILE_SEPARATOR)) {
        	//the file string must begin with the file separator
        	file = DropboxConnection.DROPBOX_FILE_SEPARATOR + file;
        }
        
        try {
			// The process may be absent, in which case the lookup gets a null repository accessor.
			connection = ConfigurationManager.getInstance().lookup(DropboxConnectionConfigurator.TYPE_ID, 
					getParameterAsString(PARAMETER_CONNECTION), (getProcess() != null ? getProcess().getRepositoryAccessor() : null));
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "cloud.dropbox.configuration_error");
		}
		
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The client is kept on the shared connection object; createClient checks the token
			// with an account-info call before storing the client, so later runs reuse it.
			DbxClient client = connection.getClientInstance();
			if (client == null) {
				client = connection.createClient();
			}
			
			// A null revision asks for the latest revision of the file; a null result means
			// nothing exists at that path.
			DbxEntry entry = client.getFile(file, null, buffer);
			// Closing a ByteArrayOutputStream has no effect on its content, so toByteArray below
			// still returns the downloaded bytes.
			buffer.close();
			
			if (entry == null) {
				// This user error is neither a Dropbox nor an I/O exception, so it passes the
				// catch clauses below unchanged.
				throw new UserError(this, "cloud.dropbox.file_not_found");
			}

			BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			this.fileOutputPort.deliver(result);
        } catch (DbxException dbe) {
        	throw new UserError(this, "cloud.dropbox.connection_failed", dbe.getMessage());
        } catch (IOException e) {
        	throw new UserError(this, "cloud.dropbox.download_failed", e.getMessage());
        }
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterType type;
		
		// Limited to configurations with the Dropbox type id, the same id used by the lookup in
		// doWork and by the file-system view.
		type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.connection.message"), DropboxConnectionConfigurator.TYPE_ID);
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		
		// The view receives this operator so it can read the connection parameter and list that
		// account's folders while browsing.
		type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, 
				I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.folderpath_read.message"), 
				new DropboxFileSystemView(this));
		type.setExpert(false);
		type.setOptional(false);
		parameterTypes.add(type);
		return parameterTypes;
	}
	
 
}
