/*
 * Represents an S3 bucket, folder or object as a RemoteFile addressed by a path string such as
 * "/Amazon S3/data/a.csv". Name, parent, absoluteness and equality are all computed from the
 * stored path and a separator character shared by every instance, which the file system view sets
 * from the connection's delimiter.
 */
package com.solrevex.operator.amazon.s3;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * The class resembles the files as used by the remote file system view of Amazon S3.
 */
public class AmazonS3File extends RemoteFile {

	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 2327825145854605244L;

	/**
	 * Static, so changing it affects the name and parent of every existing instance at once.
	 */
	private static char separatorChar = '/';

	private final String path;

	public AmazonS3File(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AmazonS3File(File parent, String fileName) {
		super(parent, fileName);
		this.path = parent.getPath() + separatorChar + fileName;
	}

	public AmazonS3File(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj.getClass() == this.getClass()) {
			return ((AmazonS3File) obj).getPath().equals(this.getPath());
		}
		return false;
	}

	@Override
	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null) {
			return null;
		}
		return new AmazonS3File(parentName, true);
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith(separatorChar + "");
	}

	@Override
	public String getName() {
		// For "/Amazon S3/data/a.csv" the name is "a.csv" and the parent "/Amazon S3/data"; a path
		// without the separator has no parent.
		int index = path.lastIndexOf(separatorChar);
		if (index < 0) {
			return path;
		}
		return path.substring(index + 1);
	}

	@Override
	public String getParent() {
		int index = path.lastIndexOf(separatorChar);
		if (index < 0) {
			return null;
		}
		return path.substring(0, index);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return getPath();
	}

	@Override
	public Path toPath() {
		// remote files have no local path
		return null;
	}

	public static char getSeparatorChar() {
		return separatorChar;
	}

	public static void setSeparatorChar(char separatorChar) {
		AmazonS3File.separatorChar = separatorChar;
	}
}
