// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's ObjectCardinality: between min and max successors (max Integer.MAX_VALUE: unbounded) in a description. */
public class ObjectCardinalityFactory extends AbstractDescription implements ObjectCardinality {
	/**
	 * create returns what this pool's intern gives back for the bounds, property and filler.
	 */
	protected static final InternPool<ObjectCardinalityFactory> pool = new InternPool<ObjectCardinalityFactory>();

	protected final int min, max;
	protected final ObjectProperty objectProperty;
	protected final Description description;

	protected ObjectCardinalityFactory(int min, int max, ObjectProperty objectProperty, Description description) {
		this.min = min;
		this.max = max;
		this.objectProperty = objectProperty;
		this.description = description;
	}

	/**
	 * No range checks are made here, so a min above max is accepted as given.
	 */
	public static ObjectCardinalityFactory create(int min, int max, ObjectProperty objectProperty, Description description) {
		return pool.intern(new ObjectCardinalityFactory(min, max, objectProperty, description));
	}

	protected Object[] parts() {
		return new Object[] { min, max, objectProperty, description };
	}

	public boolean isInNNF() {
		return description.isInNNF();
	}

	public Description getNNF() {
		return create(min, max, objectProperty, description.getNNF());
	}

	/** Fewer than min or more than max successors. */
	public Description getComplementNNF() {
		// Builds one range for too few and one for too many; for min 2 and max 5 this gives 0 to 1
		// and 6 to unbounded.
		List<Description> result = new ArrayList<Description>();
		// With min 0, fewer than min is impossible, so no lower range is added.
		if (min > 0)
			result.add(create(0, min - 1, objectProperty, description.getNNF()));
		// Guarding on max < Integer.MAX_VALUE keeps max + 1 from overflowing and leaves out the
		// upper range when there is no bound.
		if (max < Integer.MAX_VALUE)
			result.add(create(max + 1, Integer.MAX_VALUE, objectProperty, description.getNNF()));
		// For 0 to unbounded, both ranges are missing, so nothing can fall outside and the
		// complement is BOTTOM; a single range is returned alone, for example min 3 unbounded
		// gives 0 to 2.
		return result.isEmpty() ? OWLClassImpl.BOTTOM : result.size() == 1 ? result.get(0) : DisjunctionImpl.of(result);
	}

	public Description getSimplified() {
		return create(min, max, objectProperty, description.getSimplified());
	}
}
