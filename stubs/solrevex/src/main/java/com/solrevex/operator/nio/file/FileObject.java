// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file handed on between operators.
package com.solrevex.operator.nio.file;

import java.io.File;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** A file holding the content. */
	public abstract File getFile() throws OperatorException;

	/** Reads the content. */
	public java.io.InputStream openStream() throws OperatorException {
		try {
			return new java.io.FileInputStream(getFile());
		} catch (java.io.IOException e) {
			throw new OperatorException("Cannot read " + getFile() + ": " + e.getMessage(), e);
		}
	}

	/** The size of the content in bytes. */
	public long getLength() throws OperatorException {
		return getFile().length();
	}
}
