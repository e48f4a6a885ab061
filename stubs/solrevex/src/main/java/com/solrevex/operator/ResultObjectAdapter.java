// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of result objects.
package com.solrevex.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public abstract class ResultObjectAdapter implements IOObject {

	private static final long serialVersionUID = 1L;

	private String source;
	private Annotations annotations = new Annotations();

	/** A deep copy made by serialization; an object that can't be serialized is handed on itself. */
	public IOObject copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (IOObject) in.readObject();
			}
		} catch (Exception e) {
			return this;
		}
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String sourceName) {
		this.source = sourceName;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	/** The file extension of the object when it is written. */
	public String getExtension() {
		return "ioo";
	}

	public String getFileDescription() {
		return getName();
	}

	public String toResultString() {
		return toString();
	}

	/** Writes the object serialized to the stream (the stream stays open). */
	public void write(OutputStream out) throws IOException {
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(this);
		objectOut.flush();
	}
}
