// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataCardinality: between min and max values (max Integer.MAX_VALUE: unbounded) of a data property. */
public class DataCardinalityFactory extends AbstractDescription implements DataCardinality {
	protected static final InternPool<DataCardinalityFactory> pool = new InternPool<DataCardinalityFactory>();

	protected final int min, max;
	protected final DataProperty dataProperty;

	protected DataCardinalityFactory(int min, int max, DataProperty dataProperty) {
		this.min = min;
		this.max = max;
		this.dataProperty = dataProperty;
	}

	public static DataCardinalityFactory create(int min, int max, DataProperty dataProperty) {
		return pool.intern(new DataCardinalityFactory(min, max, dataProperty));
	}

	protected Object[] parts() {
		return new Object[] { min, max, dataProperty };
	}

	public boolean isInNNF() {
		return true;
	}

	public Description getNNF() {
		return this;
	}

	/** Fewer than min or more than max values. */
	public Description getComplementNNF() {
		List<Description> result = new ArrayList<Description>();
		if (min > 0)
			result.add(create(0, min - 1, dataProperty));
		if (max < Integer.MAX_VALUE)
			result.add(create(max + 1, Integer.MAX_VALUE, dataProperty));
		return result.isEmpty() ? OWLClassImpl.BOTTOM : result.size() == 1 ? result.get(0) : DisjunctionImpl.of(result);
	}

	public Description getSimplified() {
		return this;
	}
}
