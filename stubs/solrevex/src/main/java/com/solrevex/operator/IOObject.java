// Stand-in for the SolreVex host core (not in this repository, served by no registry): the data objects that ports hand on.
package com.solrevex.operator;

import java.io.Serializable;

public interface IOObject extends Serializable {

	/** Returns an independent copy of this object. */
	IOObject copy();

	default String getSource() {
		return null;
	}

	default void setSource(String sourceName) {
	}

	/** The object's notes; an object that keeps none gives a fresh empty set. */
	default Annotations getAnnotations() {
		return new Annotations();
	}
}
