// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file held in memory; getFile() writes it to a temporary file.
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.solrevex.operator.OperatorException;

public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;
	private transient File file;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public java.io.InputStream openStream() {
		return new java.io.ByteArrayInputStream(buffer);
	}

	@Override
	public long getLength() {
		return buffer.length;
	}

	@Override
	public File getFile() throws OperatorException {
		if (file == null) {
			try {
				file = File.createTempFile("buffered-file-", ".bin");
				file.deleteOnExit();
				Files.write(file.toPath(), buffer);
			} catch (IOException e) {
				throw new OperatorException("Cannot write a temporary file: " + e.getMessage(), e);
			}
		}
		return file;
	}

	@Override
	public String toString() {
		return "File of " + buffer.length + " bytes";
	}
}
