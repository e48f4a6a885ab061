// Stand-in for the SolreVex host core (not in this repository, served by no registry): a stored file of the repository (a blob); here a plain file.
package com.solrevex.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlobEntry implements Entry {

	private final File file;

	public BlobEntry(File file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public File getFile() {
		return file;
	}

	public InputStream openInputStream() throws RepositoryException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}
}
