package com.solrevex.subspace;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The attributes a unit, cluster or description spans. Two subspaces are equal when they name the same
 * attributes, so a subspace serves as the key that groups units, clusters and descriptions.
 */
public class Subspace implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<String> attributeNames;

	public Subspace(Set<String> attributeNames) {
		this.attributeNames = Collections.unmodifiableSet(new TreeSet<String>(attributeNames));
	}

	public Set<String> getAttributeNames() {
		return attributeNames;
	}

	public int size() {
		return attributeNames.size();
	}

	@Override
	public int hashCode() {
		return attributeNames.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Subspace && attributeNames.equals(((Subspace) obj).attributeNames);
	}

	@Override
	public String toString() {
		return attributeNames.toString();
	}
}
