// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file held in memory.
package com.solrevex.operator.nio.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solrevex.operator.OperatorException;

public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;
	private File file;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(buffer);
	}

	/** The bytes written to a temporary file on first use. */
	@Override
	public File getFile() throws OperatorException {
		if (file == null) {
			try {
				file = File.createTempFile("solrevex", ".buffer");
				file.deleteOnExit();
				Files.write(file.toPath(), buffer);
			} catch (IOException e) {
				throw new OperatorException("Cannot write the buffer to a file: " + e.getMessage(), e);
			}
		}
		return file;
	}

	@Override
	public long getLength() {
		return buffer.length;
	}

	@Override
	public String toString() {
		return "Buffered file (" + buffer.length + " bytes): " + new String(buffer, StandardCharsets.UTF_8);
	}
}
