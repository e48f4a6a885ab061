// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's SubClassOf axiom: one description is contained in another. */
public class SubClassOfFactory extends AbstractAxiom implements SubClassOf {
	protected final Description subDescription;
	protected final Description superDescription;

	protected SubClassOfFactory(Description subDescription, Description superDescription) {
		this.subDescription = subDescription;
		this.superDescription = superDescription;
	}

	public static SubClassOfFactory create(Description subDescription, Description superDescription) {
		return new SubClassOfFactory(subDescription, superDescription);
	}

	public Description getSubDescription() {
		return subDescription;
	}

	public Description getSuperDescription() {
		return superDescription;
	}

	protected Object[] parts() {
		return new Object[] { subDescription, superDescription };
	}
}
