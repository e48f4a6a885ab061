// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's Deprecation axiom: an entity is deprecated. */
public class DeprecationFactory extends AbstractAxiom implements Deprecation {
	protected final OWLEntity entity;

	protected DeprecationFactory(OWLEntity entity) {
		this.entity = entity;
	}

	public static DeprecationFactory create(OWLEntity entity) {
		return new DeprecationFactory(entity);
	}

	protected Object[] parts() {
		return new Object[] { entity };
	}
}
