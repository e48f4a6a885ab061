// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.PredicateSymbol;

/** The fragment's predicate symbols (a URI and an arity, interned) and the built-in ones. */
public class BuiltinPredicates extends AbstractDescription2 implements PredicateSymbol {
	protected static final InternPool<BuiltinPredicates> pool = new InternPool<BuiltinPredicates>();

	public static final BuiltinPredicates EQUAL = create(EQUAL_URI, 2);
	public static final BuiltinPredicates NOT_EQUAL = create("urn:predicate:not-equal", 2);
	public static final BuiltinPredicates HU = create(HU_URI, 1);
	public static final BuiltinPredicates NAMED_OBJECTS = create(NAMED_OBJECTS_URI, 1);

	protected final int arity;

	protected BuiltinPredicates(String uri, int arity) {
		super(uri);
		this.arity = arity;
	}

	public static BuiltinPredicates create(String uri, int arity) {
		return pool.intern(new BuiltinPredicates(uri, arity));
	}

	public int getArity() {
		return arity;
	}

	@Override
	protected int computeHash() {
		return uri.hashCode() * 7 + arity;
	}

	@Override
	protected boolean isEqualTo(AbstractTerm other) {
		return super.isEqualTo(other) && arity == ((BuiltinPredicates) other).arity;
	}
}
