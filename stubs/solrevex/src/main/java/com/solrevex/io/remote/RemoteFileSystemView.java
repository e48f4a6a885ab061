// Stand-in for the SolreVex host core (not in this repository, served by no registry): the view of a remote file system that the remote file chooser browses.
package com.solrevex.io.remote;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import com.solrevex.operator.UserError;

public abstract class RemoteFileSystemView extends FileSystemView {

	public abstract RemoteFile getRootDirectory();

	public abstract RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError;

	/** Connects; throws when the remote system cannot be reached. */
	public abstract void checkFileSystemAvailability() throws UserError;

	/** The path as the remote system names it. */
	public String getNormalizedPathName(File file) {
		return file.getPath();
	}

	public boolean parentExists(String fileName) {
		return true;
	}

	@Override
	public File[] getRoots() {
		return new File[] { getRootDirectory() };
	}

	@Override
	public File getDefaultDirectory() {
		return getRootDirectory();
	}

	@Override
	public File getHomeDirectory() {
		return getRootDirectory();
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		throw new IOException("Folders cannot be created on a remote file system.");
	}
}
