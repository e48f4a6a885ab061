package org.semanticweb.kaon2;

import java.io.Serializable;

/**
 * An array of objects wrapped into a class, accessible through
 * {@link IndexedAccess}.
 */
public class ObjectTuple implements IndexedAccess, Serializable {
	private static final long serialVersionUID = 300711566172779680L;
	final protected Object[] values;

	public ObjectTuple(Object[] values) {
		this.values = values;
	}

	public int size() {
		return values.length;
	}

	public Object get(int offset) {
		return values[offset];
	}
}
