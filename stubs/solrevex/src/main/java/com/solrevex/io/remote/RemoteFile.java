// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file of a remote file system, known by its path; whether it is a folder, its size and date come from the listing.
package com.solrevex.io.remote;

import java.io.File;

public class RemoteFile extends File {

	private static final long serialVersionUID = 1L;

	private boolean directory;
	private long sizeInBytes;
	private long lastModified;

	public RemoteFile(String pathname) {
		super(pathname);
	}

	public RemoteFile(File parent, String child) {
		super(parent, child);
	}

	public RemoteFile(String pathname, Boolean directory) {
		super(pathname);
		this.directory = directory != null && directory;
	}

	public void setDirectoryProperty(boolean directory) {
		this.directory = directory;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	@Override
	public boolean setLastModified(long time) {
		this.lastModified = time;
		return true;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isFile() {
		return !directory;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long length() {
		return sizeInBytes;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}
}
