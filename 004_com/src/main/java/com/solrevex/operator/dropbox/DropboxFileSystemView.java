package com.solrevex.operator.dropbox;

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

/**
 * <p>
 * The implementation to show the file system structure of the Dropbox folder
 * in SolreVex.
 * This view can be used to refer a remote file or directory reference.
 * </p>
 *
 */
public class DropboxFileSystemView extends RemoteFileSystemView {
	
	/**
	 * The connection instance to the Dropbox service.
	 */
	private DropboxConnection connection;
	
	/**
	 * The Operator instance that is using this view.
	 */
	private Operator op;
	
	/**
	 * This is necessary to set the Dropbox connection for this view.
	 * @param op the using operator
	 */
	public DropboxFileSystemView(Operator op) {
		// connection stays null until checkFileSystemAvailability has run, so getRemoteFiles
		// relies on that call coming first.
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		// The root is "/Dropbox", matching the prefix that DropboxConnection puts on every listed
		// path.
		return new RemoteFile(DropboxConnection.DROPBOX_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			List<RemoteFile> files = this.connection.getFiles(getNormalizedPathName(dir));
			return files.toArray(new RemoteFile[files.size()]);
		} catch (DbxException e) {
			throw new UserError(this.op, "cloud.dropbox.connection_failed", e.getMessage());
		}
	}

	/**
	 * This method converts a SolreVex path structure into the Dropbox specific structure:
	 * <code> /path/subfolder/file.txt </code>
	 * 	
	 */
	@Override
	public String getNormalizedPathName(File file) {
		Path path = file.toPath();
		
		// The first name element is always dropped. "/Dropbox" gives "/", and
		// "/Dropbox/docs/a.txt" gives "/docs/a.txt".
		if (path.getNameCount() <= 1) {
			return "/";
		} else {
			StringBuilder normalizedPathName = new StringBuilder();
			for (int i = 1; i < path.getNameCount(); i++) {
				normalizedPathName.append(DropboxConnection.DROPBOX_FILE_SEPARATOR);
				normalizedPathName.append(path.getName(i));
			}
			return normalizedPathName.toString();
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			// The process may be null, in which case the lookup gets no repository accessor.
			this.connection = ConfigurationManager.getInstance().lookup(DropboxConnectionConfigurator.TYPE_ID, 
					op.getParameterAsString(DropboxReader.PARAMETER_CONNECTION), (op.getProcess()!=null ?  op.getProcess().getRepositoryAccessor() : null));
			// An existing client is reused; a new one is created only when none exists, which
			// validates the token.
			if (!connection.isConnected()) {
				connection.createClient();
			}
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "cloud.dropbox.configuration_error");
		} catch (DbxException e) {
			throw new UserError(op, "cloud.dropbox.connection_failed", e.getMessage());
		}
		// The caches are cleared on every availability check, so the next browse lists current
		// remote contents.
		connection.clearCache();
	}
	
}
