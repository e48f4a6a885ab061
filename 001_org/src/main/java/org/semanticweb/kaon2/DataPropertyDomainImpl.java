// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataPropertyDomain axiom. */
public class DataPropertyDomainImpl extends AbstractAxiom implements DataPropertyDomain {
	/**
	 * Both fields go into parts(). AbstractTerm's equality and hash therefore compare the property
	 * and the domain together.
	 */
	protected final DataProperty dataProperty;
	protected final Description domain;

	protected DataPropertyDomainImpl(DataProperty dataProperty, Description domain) {
		this.dataProperty = dataProperty;
		this.domain = domain;
	}

	/**
	 * Not pooled: each call makes a new object. Two axioms with the same property and domain are
	 * still equal through parts().
	 */
	public static DataPropertyDomainImpl create(DataProperty dataProperty, Description domain) {
		return new DataPropertyDomainImpl(dataProperty, domain);
	}

	public DataProperty getDataProperty() {
		return dataProperty;
	}

	/**
	 * The order is the property, then the domain. toString writes "[DataPropertyDomain", then the
	 * property, then the domain, then "]".
	 */
	protected Object[] parts() {
		return new Object[] { dataProperty, domain };
	}
}
