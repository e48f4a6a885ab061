/*
 * Presents Amazon S3 as a remote file system for a file chooser tied to an operator.
 * checkFileSystemAvailability must run first: it looks up the connection named by the operator's
 * "connection" parameter, creates its client, empties its caches and sets the file separator, and
 * every method other than createFileObject reads that connection. Paths under the virtual "/Amazon
 * S3" root are stripped of that prefix and then mapped to the bucket list or to a folder listing.
 */
package com.solrevex.operator.amazon.s3;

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

	private boolean errorShown = false;
	private AmazonS3Connection connection;
	private Operator op;

	public AmazonS3FileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AmazonS3File(connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// The root itself normalizes to "", which lists buckets; "/Amazon S3/data/reports"
			// becomes "/data/reports" for getFiles.
			if ("".equals(getNormalizedPathName(dir))) {
				List<AmazonS3File> files = connection.getBuckets();
				return files.toArray(new AmazonS3File[files.size()]);
			} else {
				List<AmazonS3File> files = connection.getFiles(getNormalizedPathName(dir));
				return files.toArray(new AmazonS3File[files.size()]);
			}
		} catch (AmazonClientException e) {
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			connection = (AmazonS3Connection) ConfigurationManager.getInstance().lookup("cloud-amazon-s3",
					op.getParameters().getParameter("connection"),
					op.getProcess().getRepositoryAccessor());
			connection.createConnection();

		} catch (ConfigurationException e1) {
			throw new UserError(op, e1, "amazon.configuration_read");
		} catch (AmazonClientException e) {
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
		connection.clearCache();
		// Done after the connection exists so AmazonS3File splits paths on the configured
		// delimiter.
		AmazonS3File.setSeparatorChar(connection.getDelimiterChar());
	}

	@Override
	public File createFileObject(File dir, String filename) {
		if (dir == null) {
			return new AmazonS3File(filename);
		} else {
			return new AmazonS3File(dir, filename);
		}
	}

	@Override
	public File createFileObject(String path) {
		return new AmazonS3File(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			RemoteFile directory = new AmazonS3File(dir.getPath());
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			// errorShown makes a run of failures show one error dialog; a success re-arms it, and
			// failures return an empty array.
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
		// The root and null have no parent, which stops upward navigation at "/Amazon S3".
		if (dir == null || dir.equals(getRootDirectory())) {
			return null;
		}
		return new AmazonS3File(dir.getParentFile().getPath(), true);
	}

	public String getNormalizedPathName(File file) {

		String pathName = file.getPath();
		if (pathName.startsWith(connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME)) {
			pathName = pathName.substring((connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME).length());
		}
		return pathName;
	}

}
