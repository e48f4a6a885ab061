// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's SameIndividual axiom. */
public class SameIndividualFactory extends AbstractAxiom implements SameIndividual {
	protected final Set<Individual> individuals;

	protected SameIndividualFactory(Set<Individual> individuals) {
		this.individuals = individuals;
	}

	public static SameIndividualFactory create(Collection<Individual> individuals) {
		return new SameIndividualFactory(SetUtil.of(individuals));
	}

	public static SameIndividualFactory create(Individual... individuals) {
		return new SameIndividualFactory(SetUtil.of(individuals));
	}

	protected Object[] parts() {
		return new Object[] { individuals };
	}
}
