// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataPropertyMember axiom: a data property value of an individual. */
public class DataPropertyMemberFactory extends AbstractAxiom implements DataPropertyMember {
	protected final DataProperty dataProperty;
	protected final Individual sourceIndividual;
	protected final Constant targetValue;

	protected DataPropertyMemberFactory(DataProperty dataProperty, Individual sourceIndividual, Constant targetValue) {
		this.dataProperty = dataProperty;
		this.sourceIndividual = sourceIndividual;
		this.targetValue = targetValue;
	}

	public static DataPropertyMemberFactory create(DataProperty dataProperty, Individual sourceIndividual, Constant targetValue) {
		return new DataPropertyMemberFactory(dataProperty, sourceIndividual, targetValue);
	}

	protected Object[] parts() {
		return new Object[] { dataProperty, sourceIndividual, targetValue };
	}
}
