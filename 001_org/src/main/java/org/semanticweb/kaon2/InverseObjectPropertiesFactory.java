// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's InverseObjectProperties axiom. */
public class InverseObjectPropertiesFactory extends AbstractAxiom implements InverseObjectProperties {
	protected final ObjectProperty objectProperty;
	protected final ObjectProperty inverseObjectProperty;

	protected InverseObjectPropertiesFactory(ObjectProperty objectProperty, ObjectProperty inverseObjectProperty) {
		this.objectProperty = objectProperty;
		this.inverseObjectProperty = inverseObjectProperty;
	}

	/**
	 * No pool is used, so each call builds a new axiom.
	 */
	public static InverseObjectPropertiesFactory create(ObjectProperty objectProperty, ObjectProperty inverseObjectProperty) {
		return new InverseObjectPropertiesFactory(objectProperty, inverseObjectProperty);
	}

	/**
	 * The order in parts is property, then inverse, so the axiom built from (p, q) has a different
	 * parts array from the one built from (q, p).
	 */
	protected Object[] parts() {
		return new Object[] { objectProperty, inverseObjectProperty };
	}
}
