// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's SubDataPropertyOf axiom. */
public class SubDataPropertyOfFactory extends AbstractAxiom implements SubDataPropertyOf {
	/**
	 * Sub comes first, in the fields and in every method, so create(a, b) and create(b, a) state
	 * opposite axioms.
	 */
	protected final DataProperty subDataProperty;
	protected final DataProperty superDataProperty;

	protected SubDataPropertyOfFactory(DataProperty subDataProperty, DataProperty superDataProperty) {
		this.subDataProperty = subDataProperty;
		this.superDataProperty = superDataProperty;
	}

	/**
	 * Stores both properties as given, sub before super, and returns a new instance on every call,
	 * with no sharing of equal axioms.
	 */
	public static SubDataPropertyOfFactory create(DataProperty subDataProperty, DataProperty superDataProperty) {
		return new SubDataPropertyOfFactory(subDataProperty, superDataProperty);
	}

	public DataProperty getSubDataProperty() {
		return subDataProperty;
	}

	public DataProperty getSuperDataProperty() {
		return superDataProperty;
	}

	/**
	 * Builds a new array on each call, sub before super, in the same order as the constructor.
	 */
	protected Object[] parts() {
		return new Object[] { subDataProperty, superDataProperty };
	}
}
