/*
 * Represents an S3 bucket, folder or object as a RemoteFile whose name, parent and absoluteness
 * are computed from the stored path string with a shared separator, not the local file system's.
 * The separator is static, so setSeparatorChar changes how every instance splits its path; the
 * file system view sets it to the connection's delimiter.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

public class AmazonS3File extends RemoteFile {

	private static final long serialVersionUID = 2327825145854605244L;
	/**
	 * Shared by all instances; defaults to '/'.
	 */
	private static char separatorChar = '/';
	private final String path;
		
	public AmazonS3File(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AmazonS3File(File parent, String fileName) {
		super(parent, fileName);
		// Joined with the current separator, e.g. parent "/Amazon S3/data" and "a.csv" give
		// "/Amazon S3/data/a.csv".
		this.path = parent.getPath() + separatorChar + fileName; 
	}
	
	public AmazonS3File(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj.getClass() == getClass()) {
			// Equality compares only the path strings of objects of exactly this class.
			return ((AmazonS3File)obj).getPath().equals(getPath());
		} else {
			return false;
		}
	}

	
	@Override
	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null) {
			return null;
		}
		// A parent is always created as a directory.
		return new AmazonS3File(parentName, true);
	}
	
	@Override
	public boolean isAbsolute() {
		return path.startsWith(separatorChar + "");
	}
	
	@Override
	public String getName() {
		// For "/Amazon S3/data/a.csv" this gives "a.csv"; a path without a separator is its own
		// name.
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
		// For "/Amazon S3" the parent is the empty string, not null; only a path without any
		// separator has no parent.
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
		return null;
	}
	
	public static char getSeparatorChar() {
		return separatorChar;
	}
	
	public static void setSeparatorChar(char separatorChar) {
		AmazonS3File.separatorChar = separatorChar;
	}
}
