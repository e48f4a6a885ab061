// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming a file of a remote file system, chosen through its view.
package com.solrevex.parameter;

import javax.swing.JFileChooser;

import com.solrevex.io.remote.RemoteFileSystemView;

public class ParameterTypeRemoteFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient RemoteFileSystemView fileSystemView;
	private int fileSelectionMode = JFileChooser.FILES_ONLY;

	public ParameterTypeRemoteFile(String key, String description, RemoteFileSystemView fileSystemView) {
		super(key, description);
		this.fileSystemView = fileSystemView;
	}

	public RemoteFileSystemView getFileSystemView() {
		return fileSystemView;
	}

	public int getFileSelectionMode() {
		return fileSelectionMode;
	}

	public void setFileSelectionMode(int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}
}
