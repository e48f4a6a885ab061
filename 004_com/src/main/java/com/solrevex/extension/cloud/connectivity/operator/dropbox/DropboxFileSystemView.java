/*
 * Lets a remote-file parameter browse Dropbox on behalf of an operator.
 * checkFileSystemAvailability must run before getRemoteFiles: it resolves the connection named by
 * the operator's "connection" parameter, connects if needed and clears the listing cache.
 * getRemoteFiles then maps a browsed RemoteFile back to a Dropbox path, lists it through the
 * connection and turns Dropbox failures into a UserError.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class DropboxFileSystemView extends RemoteFileSystemView {

    /**
     * Null until checkFileSystemAvailability has run.
     */
    private DropboxConnection connection;
    private Operator op;

    public DropboxFileSystemView(Operator op) {
        this.op = op;
    }

    public RemoteFile getRootDirectory() {
        return new RemoteFile(DropboxConnection.DROPBOX_FOLDER_NAME, true);
    }

    public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
        try {
            List<RemoteFile> files = connection.getFiles(getNormalizedPathName(dir));
            return files.toArray(new RemoteFile[files.size()]);
        } catch (DbxException e) {
            throw new UserError(op, "cloud.dropbox.connection_failed", e.getMessage());
        }
    }

    /**
     * Drops the first name segment (the "/Dropbox" root) and joins the rest with "/". For example,
     * "/Dropbox/a/b" gives "/a/b", while "/Dropbox" alone, having one name, gives "/".
     */
    public String getNormalizedPathName(File file) {

        Path path = file.toPath();

        // /Dropbox might be missing, return root
        if (path.getNameCount() <= 1) {
            return DropboxConnection.DROPBOX_FILE_SEPARATOR;
        }

        StringBuilder normalizedPathName = new StringBuilder();

        for (int i = 1; i < path.getNameCount(); ++i) {
            normalizedPathName.append(DropboxConnection.DROPBOX_FILE_SEPARATOR);
            normalizedPathName.append(path.getName(i));
        }

        return normalizedPathName.toString();
    }

    public void checkFileSystemAvailability() throws UserError {
        try {

            // The repository accessor is passed only when the operator belongs to a process;
            // otherwise null.
            this.connection = (DropboxConnection) ConfigurationManager.getInstance().lookup(DropboxConnectionConfigurator.TYPE_ID, op.getParameterAsString(DropboxWriter.PARAMETER_CONNECTION), op.getProcess() != null ? op.getProcess().getRepositoryAccessor() : null);

            if (!connection.isConnected()) {
                connection.createClient();
            }
        } catch (ConfigurationException e) {
            throw new UserError(op, e, "cloud.dropbox.configuration_error");
        } catch (DbxException e) {
            throw new UserError(op, "cloud.dropbox.connection_failed", e.getMessage());
        }
        
        // Get new tree
        connection.clearCache();
    }
}
