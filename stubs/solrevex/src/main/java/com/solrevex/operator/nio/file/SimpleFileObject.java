// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file on this machine handed on between operators.
package com.solrevex.operator.nio.file;

import java.io.File;

public class SimpleFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return "File " + file;
	}
}
