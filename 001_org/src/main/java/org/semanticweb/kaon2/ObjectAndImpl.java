// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's ObjectAnd: the intersection of descriptions. */
public class ObjectAndImpl extends AbstractDescription implements ObjectAnd {
	/**
	 * Each create call returns what this pool's intern gives back for the set of conjuncts.
	 */
	protected static final InternPool<ObjectAndImpl> pool = new InternPool<ObjectAndImpl>();

	protected final Set<Description> descriptions;

	protected ObjectAndImpl(Set<Description> descriptions) {
		this.descriptions = descriptions;
	}

	/**
	 * The conjuncts become a set, so a description given twice counts once.
	 */
	public static ObjectAndImpl create(Collection<Description> descriptions) {
		return pool.intern(new ObjectAndImpl(SetUtil.of(descriptions)));
	}

	public static ObjectAndImpl create(Description... descriptions) {
		return pool.intern(new ObjectAndImpl(SetUtil.of(descriptions)));
	}

	/**
	 * Forwards to the varargs create, so arrays and varargs reach the same pool.
	 */
	public static ObjectAndImpl createFromArray(Description[] descriptions) {
		return create(descriptions);
	}

	public Set<Description> getDescriptions() {
		return descriptions;
	}

	protected Object[] parts() {
		return new Object[] { descriptions };
	}

	/**
	 * In NNF only if every conjunct is; an empty intersection gives true.
	 */
	public boolean isInNNF() {
		for (Description description : descriptions)
			if (!description.isInNNF())
				return false;
		return true;
	}

	/**
	 * Rebuilds the intersection from each conjunct's NNF.
	 */
	public Description getNNF() {
		List<Description> result = new ArrayList<Description>();
		for (Description description : descriptions)
			result.add(description.getNNF());
		return create(result);
	}

	/**
	 * By De Morgan, not (C and D) is (not C) or (not D), so the complemented conjuncts become a
	 * DisjunctionImpl.
	 */
	public Description getComplementNNF() {
		List<Description> result = new ArrayList<Description>();
		for (Description description : descriptions)
			result.add(description.getComplementNNF());
		return DisjunctionImpl.of(result);
	}

	/**
	 * Simplifies each conjunct and rebuilds the intersection.
	 */
	public Description getSimplified() {
		List<Description> result = new ArrayList<Description>();
		for (Description description : descriptions)
			result.add(description.getSimplified());
		return create(result);
	}
}
