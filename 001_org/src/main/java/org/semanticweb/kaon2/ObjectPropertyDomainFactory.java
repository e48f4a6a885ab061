// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's ObjectPropertyDomain axiom. */
public class ObjectPropertyDomainFactory extends AbstractAxiom implements ObjectPropertyDomain {
	/**
	 * The property whose domain this axiom states; the class has a getter for it but none for the
	 * domain, which callers see only through parts().
	 */
	protected final ObjectProperty objectProperty;
	protected final Description domain;

	protected ObjectPropertyDomainFactory(ObjectProperty objectProperty, Description domain) {
		this.objectProperty = objectProperty;
		this.domain = domain;
	}

	/**
	 * Calls new on every call and does no interning, so two calls with equal arguments give two
	 * distinct instances.
	 */
	public static ObjectPropertyDomainFactory create(ObjectProperty objectProperty, Description domain) {
		return new ObjectPropertyDomainFactory(objectProperty, domain);
	}

	public ObjectProperty getObjectProperty() {
		return objectProperty;
	}

	/**
	 * Builds a new array on each call, holding the property and then the domain.
	 */
	protected Object[] parts() {
		return new Object[] { objectProperty, domain };
	}
}
