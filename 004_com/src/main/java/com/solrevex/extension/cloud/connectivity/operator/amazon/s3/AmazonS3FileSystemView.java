/*
 * Adapts an S3 connection to the remote file chooser by mapping directories to bucket and folder
 * listings. checkFileSystemAvailability must run first: it looks up the configuration named by the
 * operator's "connection" parameter, creates the client, clears the cache and sets AmazonS3File's
 * separator to the delimiter. Paths shown to the user start with the delimiter and "Amazon S3".
 * getNormalizedPathName removes that prefix before a path reaches the connection, and an empty
 * result lists the buckets.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.File;
import java.util.List;

public class AmazonS3FileSystemView extends RemoteFileSystemView {

	private Operator op;
	private boolean errorShown = false;
	private AmazonS3Connection connection;

	public AmazonS3FileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AmazonS3File(this.connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// For the root "/Amazon S3" the normalized name is empty, so buckets are listed; any
			// other path, such as "/data/reports", is listed as a folder.
			if(dir == null || "".equals(getNormalizedPathName(dir))) {
				List<AmazonS3File> files = connection.getBuckets();
				return files.toArray(new AmazonS3File[files.size()]);
			} else {
				List<AmazonS3File> files = this.connection.getFiles(getNormalizedPathName(dir));
				return files.toArray(new AmazonS3File[files.size()]);
			}
		} catch (AmazonClientException e) {
			// S3 client failures become a UserError tied to the operator.
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
	}

	@Override
	public boolean parentExists(String fileName) {
		if(fileName == null || fileName.equals("")) {
			return false;
		} else {
			return this.connection.checkIfParentExists(fileName);
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			this.connection = (AmazonS3Connection) ConfigurationManager.getInstance()
					.lookup(AmazonS3ConnectionConfigurator.TYPE_ID, op.getParameters().getParameter("connection"), op.getProcess().getRepositoryAccessor());
			this.connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "amazon.configuration_read");
		} catch (AmazonClientException e) {
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
		// Clearing after createConnection drops listings cached in an earlier session; the
		// separator is then aligned with the connection's delimiter for all AmazonS3File
		// instances.
		this.connection.clearCache();
		AmazonS3File.setSeparatorChar(this.connection.getDelimiterChar());
	}

	@Override
	public File createFileObject(File dir, String filename) {
		if (dir == null) {
			return new AmazonS3File(filename);
		}
		return new AmazonS3File(dir, filename);
	}

	@Override
	public File createFileObject(String path) {
		return new AmazonS3File(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			// The given directory is rewrapped as an S3 directory whatever its type.
			RemoteFile directory = new AmazonS3File(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			// A successful listing resets the flag, so the next failure shows a dialog again;
			// repeated failures show only the first one.
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
			return new File[0];
		}
	}

	@Override
	public File getParentDirectory(File dir) {
		// The root and entries without a parent return null, which stops navigation above "/Amazon
		// S3".
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		} else {
			return new AmazonS3File(dir.getParentFile().getPath(), true);
		}
	}

	@Override
	public String getNormalizedPathName(File file) {
		String pathName = file.getPath();
		// For example, "/Amazon S3/data/a.csv" becomes "/data/a.csv"; other paths are returned
		// unchanged.
		if (pathName.startsWith(this.connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME)) {
			pathName = pathName.substring((this.connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME).length());
		}
		return pathName;
	}
}
