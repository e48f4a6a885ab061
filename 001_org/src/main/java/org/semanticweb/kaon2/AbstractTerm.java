// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.semanticweb.kaon2.api.Namespaces;

/**
 * Base of the fragment's hash-consed value objects. The subclasses name the equality and hash hooks
 * differently (computeHash, computeHashCode, hashCodeValue; isEqualTo, sameAs, contentEquals,
 * equalsImpl): each default hands on to the next name, so the one a subclass overrides is used.
 */
public abstract class AbstractTerm implements Serializable {
	/** Obfuscator flag read by the fragment's loops; stays 0. */
	public static int count;

	protected int computeHash() {
		return computeHashCode();
	}

	protected int computeHashCode() {
		return hashCodeValue();
	}

	protected int hashCodeValue() {
		return parts() == null ? System.identityHashCode(this) : Arrays.deepHashCode(parts());
	}

	protected boolean isEqualTo(AbstractTerm other) {
		return sameAs(other);
	}

	protected boolean sameAs(AbstractTerm other) {
		return contentEquals(other);
	}

	protected boolean contentEquals(AbstractTerm other) {
		return equalsImpl(other);
	}

	protected boolean equalsImpl(AbstractTerm other) {
		return this == other || (parts() != null && Arrays.deepEquals(parts(), other.parts()));
	}

	/** The parts of a value object written from its callers; equality, hash and text follow them. */
	protected Object[] parts() {
		return null;
	}

	public int hashCode() {
		return computeHash();
	}

	public boolean equals(Object other) {
		return this == other || (other != null && other.getClass() == getClass() && isEqualTo((AbstractTerm) other));
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		toString(buffer, Namespaces.INSTANCE);
		return buffer.toString();
	}

	/** Writes [Kind part ...], Kind being the API type the object implements. */
	public void toString(StringBuffer buffer, Namespaces namespaces) {
		Class<?>[] types = getClass().getInterfaces();
		buffer.append('[').append((types.length > 0 ? types[0] : getClass()).getSimpleName());
		if (parts() != null)
			for (Object part : parts())
				appendPart(buffer, namespaces, part);
		buffer.append(']');
	}

	private static void appendPart(StringBuffer buffer, Namespaces namespaces, Object part) {
		if (part instanceof Collection)
			for (Object element : (Collection<?>) part)
				appendPart(buffer, namespaces, element);
		else if (part instanceof Object[])
			for (Object element : (Object[]) part)
				appendPart(buffer, namespaces, element);
		else if (part instanceof AbstractTerm)
			((AbstractTerm) part).toString(buffer.append(' '), namespaces);
		else if (part != null)
			buffer.append(' ').append(part);
	}
}
