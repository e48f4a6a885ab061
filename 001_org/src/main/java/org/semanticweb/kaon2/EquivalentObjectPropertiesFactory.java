// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's EquivalentObjectProperties axiom. */
public class EquivalentObjectPropertiesFactory extends AbstractAxiom implements EquivalentObjectProperties {
	protected final Set<ObjectProperty> objectProperties;

	protected EquivalentObjectPropertiesFactory(Set<ObjectProperty> objectProperties) {
		this.objectProperties = objectProperties;
	}

	/**
	 * Wraps the properties in a set, so a property passed twice counts once; no pool is used, so
	 * each call returns a new axiom even for properties it has seen before.
	 */
	public static EquivalentObjectPropertiesFactory create(Collection<ObjectProperty> objectProperties) {
		return new EquivalentObjectPropertiesFactory(SetUtil.of(objectProperties));
	}

	/**
	 * The varargs form reaches the same SetUtil.of step as the collection form, so both forms give
	 * the same set for the same properties.
	 */
	public static EquivalentObjectPropertiesFactory create(ObjectProperty... objectProperties) {
		return new EquivalentObjectPropertiesFactory(SetUtil.of(objectProperties));
	}

	public Set<ObjectProperty> getObjectProperties() {
		return objectProperties;
	}

	/**
	 * Parts holds the property set as one element, not its members spread out, so the set is the
	 * axiom's only part.
	 */
	protected Object[] parts() {
		return new Object[] { objectProperties };
	}
}
