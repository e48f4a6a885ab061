// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataPropertyAttribute axiom: an attribute of a data property (1: functional). */
public class DataPropertyAttributeFactory extends AbstractAxiom implements DataPropertyAttribute {
	protected final DataProperty dataProperty;
	protected final int attribute;

	protected DataPropertyAttributeFactory(DataProperty dataProperty, int attribute) {
		this.dataProperty = dataProperty;
		this.attribute = attribute;
	}

	public static DataPropertyAttributeFactory create(DataProperty dataProperty, int attribute) {
		return new DataPropertyAttributeFactory(dataProperty, attribute);
	}

	protected Object[] parts() {
		return new Object[] { dataProperty, attribute };
	}
}
