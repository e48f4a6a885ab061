/*
 * Operator that downloads one Dropbox file into memory and delivers it as a file object. doWork
 * prefixes the path with "/" if missing, looks up the named connection and connects if no client
 * exists yet. It then streams the file into a byte buffer and wraps the bytes in a
 * BufferedFileObject. Configuration, Dropbox and I/O failures each become a UserError with its own
 * key. The file parameter browses through a DropboxFileSystemView bound to this operator.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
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
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This is the operator which is responsible for downloading data from any desired Dropbox account.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_READERS")
public class DropboxReader extends Operator {

    public final static String PARAMETER_CONNECTION = "connection";
    public final static String PARAMETER_FILE = "file";

    /**
     * Its metadata is declared as a new FileObject by the GenerateNewMDRule added in the
     * constructor.
     */
    private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

    static {PluginInitCloudConnectivity.verifyInstallation();  }
    
    
    public DropboxReader(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
    }

    @Override
    public void doWork() throws OperatorException {

        DropboxConnection connection = null;
        String file = getParameterAsString(PARAMETER_FILE);
        // Dropbox paths are absolute, so "a/b.csv" becomes "/a/b.csv".
        if (!file.startsWith("/")) {
            file = "/" + file;
        }

        try {
            // The repository accessor is passed only when the operator is part of a process;
            // otherwise null.
            connection = (DropboxConnection) ConfigurationManager.getInstance().lookup(DropboxConnectionConfigurator.TYPE_ID, getParameterAsString(PARAMETER_CONNECTION), this.getProcess() != null ? this.getProcess().getRepositoryAccessor() : null);
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "cloud.dropbox.configuration_error");
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reuses a client created earlier. Otherwise createClient connects and checks the
            // token, throwing a DbxException that is reported as connection_failed.
            DbxClient client = connection.getClientInstance();
            if (client == null) {
                client = connection.createClient();
            }
            // A null revision asks for the latest version, and the whole file is held in memory. A
            // null entry means nothing exists at the path, which is reported as file_not_found.
            DbxEntry entry = client.getFile(file, null, buffer);
            buffer.close();

            if (entry == null) {
                throw new UserError(this, "cloud.dropbox.file_not_found");
            }

            BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
            // Deliver file
            fileOutputPort.deliver(result);
        } catch (DbxException dbe) {
            throw new UserError(this, "cloud.dropbox.connection_failed", dbe.getMessage());
        } catch (IOException e) {
            throw new UserError(this, "cloud.dropbox.download_failed", e.getMessage());
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.connection.message"), DropboxConnectionConfigurator.TYPE_ID);
        type.setOptional(false);
        type.setExpert(false);
        parameterTypes.add(type);

        // The browser view is bound to this operator so it can read the chosen connection
        // parameter when listing folders.
        type = new ParameterTypeRemoteFile(PARAMETER_FILE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.folderpath_read.message"), new DropboxFileSystemView(this));
        type.setExpert(false);
        type.setOptional(false);
        parameterTypes.add(type);

        return parameterTypes;
    }
}
