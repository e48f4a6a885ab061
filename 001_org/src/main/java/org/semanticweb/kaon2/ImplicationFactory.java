// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's implication between two formulas, with an optional label. */
public class ImplicationFactory extends AbstractTerm implements Implication {
	protected final Object owner;
	protected final Formula left, right;

	protected ImplicationFactory(Object owner, Formula left, Formula right) {
		this.owner = owner;
		this.left = left;
		this.right = right;
	}

	public static ImplicationFactory create(Object owner, Formula left, Formula right) {
		return new ImplicationFactory(owner, left, right);
	}

	protected Object[] parts() {
		return new Object[] { owner, left, right };
	}
}
