// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's EquivalentDataProperties axiom. */
public class DataPropertySet extends AbstractAxiom implements EquivalentDataProperties {
	/**
	 * A set, so neither order nor repeated properties affect equality. deepEquals compares the
	 * sets with Set.equals.
	 */
	protected final Set<DataProperty> dataProperties;

	protected DataPropertySet(Set<DataProperty> dataProperties) {
		this.dataProperties = dataProperties;
	}

	/**
	 * Neither overload is pooled. Each call wraps the result of SetUtil.of in a new axiom.
	 */
	public static DataPropertySet create(Collection<DataProperty> dataProperties) {
		return new DataPropertySet(SetUtil.of(dataProperties));
	}

	public static DataPropertySet create(DataProperty... dataProperties) {
		return new DataPropertySet(SetUtil.of(dataProperties));
	}

	/**
	 * Returns the stored set itself, not a copy.
	 */
	public Set<DataProperty> getDataProperties() {
		return dataProperties;
	}

	/**
	 * The only part is the set. toString's appendPart walks it and writes each property after a
	 * space, in the set's iteration order.
	 */
	protected Object[] parts() {
		return new Object[] { dataProperties };
	}
}
