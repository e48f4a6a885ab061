// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataOneOf: a data range of listed constants. */
public class DataOneOfFactory extends AbstractTerm implements DataOneOf {
	protected static final InternPool<DataOneOfFactory> pool = new InternPool<DataOneOfFactory>();

	protected final Set<Constant> constants;

	protected DataOneOfFactory(Set<Constant> constants) {
		this.constants = constants;
	}

	public static DataOneOfFactory create(Collection<Constant> constants) {
		return pool.intern(new DataOneOfFactory(SetUtil.toSet(constants)));
	}

	public static DataOneOfFactory create(Constant... constants) {
		return create(Arrays.asList(constants));
	}

	protected Object[] parts() {
		return new Object[] { constants };
	}

	public boolean isInNNF() {
		return true;
	}

	public DataRange getNNF() {
		return this;
	}

	public DataRange getComplementNNF() {
		return DataNotFactory.create(this);
	}

	public DataRange getSimplified() {
		return this;
	}
}
