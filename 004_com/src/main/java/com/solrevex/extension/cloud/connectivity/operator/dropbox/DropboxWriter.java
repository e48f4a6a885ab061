/*
 * Operator that uploads its input file object to a Dropbox path and then passes the same object
 * on. doWork reads the input, the overwrite flag and the path, looks up the named connection and
 * connects if no client exists. It then picks the write mode and streams the object's content with
 * its declared length. Configuration, Dropbox and I/O failures each become a UserError with its
 * own key. The output therefore carries the input unchanged.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This is the operator which is responsible for uploading data to any desired Dropbox account.
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_WRITERS")
public class DropboxWriter extends Operator {

    public final static String PARAMETER_CONNECTION = "connection";
    public final static String PARAMETER_FILE = "file";
    public static final String PARAMETER_OVERWRITE = "overwrite";

    private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);
    private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);
    
    static {PluginInitCloudConnectivity.verifyInstallation();  }

    public DropboxWriter(OperatorDescription description) {
        super(description);
        // Gives the output port the same metadata as the input, since the object is delivered
        // unchanged.
        getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
    }

    @Override
    public void doWork() throws OperatorException {

        FileObject fileObject = fileInputPort.getData(FileObject.class);
        DropboxConnection connection = null;
        String file = getParameterAsString(PARAMETER_FILE);
        boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);

        try {
            // The repository accessor is passed only when the operator is part of a process;
            // otherwise null.
            connection = (DropboxConnection) ConfigurationManager.getInstance().lookup(DropboxConnectionConfigurator.TYPE_ID, getParameterAsString(PARAMETER_CONNECTION), this.getProcess() != null ? this.getProcess().getRepositoryAccessor() : null);
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "cloud.dropbox.configuration_error");
        }

        try {

            DbxClient client = connection.getClientInstance();
            if (client == null) {
                client = connection.createClient();
            }

            // Opened only after a client exists, so a failed connection never leaves a stream
            // open.
            InputStream inputStream = fileObject.openStream();

            // With overwrite set, force replaces any existing file at the path. With the default
            // add mode, an existing file is kept and the upload is stored under an alternate name
            // chosen by Dropbox.
            DbxWriteMode writeMode = null;
            if (overwrite) {
                writeMode = DbxWriteMode.force();
            } else {
                writeMode = DbxWriteMode.add();
            }

            // "out/data.csv" becomes "/out/data.csv", since Dropbox paths are absolute.
            if (!file.startsWith("/")) {
                file = "/" + file;
            }

            // The stream is closed whether the upload returns or throws.
            try {
                // The declared length from getLength is sent with the upload, so it has to match
                // the number of bytes the stream yields.
                client.uploadFile(file, writeMode, fileObject.getLength(), inputStream);
            } finally {
                inputStream.close();
            }
            
        } catch (DbxException dbxe) {
            throw new UserError(this, "cloud.dropbox.connection_failed", dbxe.getMessage());
        } catch (IOException ioe) {
            throw new UserError(this, "cloud.dropbox.upload_failed", ioe.getMessage());
        }
        // Reached only after a successful upload, because every failure above throws first.
        fileOutputPort.deliver(fileObject);
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> parameterTypes = super.getParameterTypes();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.connection.message"), DropboxConnectionConfigurator.TYPE_ID);
        type.setOptional(false);
        parameterTypes.add(type);

        // The browser view is bound to this operator and reads DropboxWriter.PARAMETER_CONNECTION,
        // which equals the reader's key.
        type = new ParameterTypeRemoteFile(PARAMETER_FILE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.folderpath_read.message"), new DropboxFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        parameterTypes.add(type);

        // Defaults to false, so uploads use add mode unless the user enables overwrite.
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.overwrite.message"), false));

        return parameterTypes;
    }
}
