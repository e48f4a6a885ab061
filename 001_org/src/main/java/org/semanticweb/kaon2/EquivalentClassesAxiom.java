// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's EquivalentClasses axiom. */
public class EquivalentClassesAxiom extends AbstractAxiom implements EquivalentClasses {
	protected final Set<Description> descriptions;

	protected EquivalentClassesAxiom(Set<Description> descriptions) {
		this.descriptions = descriptions;
	}

	/**
	 * Copies the collection into a set, so descriptions that are equal collapse into one member;
	 * unlike the interned formula classes, each call builds a new axiom.
	 */
	public static EquivalentClassesAxiom create(Collection<Description> descriptions) {
		return new EquivalentClassesAxiom(SetUtil.of(descriptions));
	}

	/**
	 * The varargs form follows the same path as the collection form, so create(a, b, a) gives a
	 * set of two descriptions.
	 */
	public static EquivalentClassesAxiom create(Description... descriptions) {
		return new EquivalentClassesAxiom(SetUtil.of(descriptions));
	}

	public Set<Description> getDescriptions() {
		return descriptions;
	}

	/**
	 * The whole set is one element of the parts array, so the array's length stays one however
	 * many descriptions the axiom holds.
	 */
	protected Object[] parts() {
		return new Object[] { descriptions };
	}
}
