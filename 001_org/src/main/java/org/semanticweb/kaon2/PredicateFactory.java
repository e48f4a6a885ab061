package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Creates predicates from argument terms.
 */
public interface PredicateFactory {
	/**
	 * Creates a new predicate.
	 * 
	 * @param values
	 *            The argument terms.
	 * @return The predicate instance.
	 * @throws KAON2Exception
	 *             A detailed description is attached to the exception.
	 */
	Predicate createPredicate(List<Term> values)
			throws KAON2Exception;

	/**
	 * Retrieves the identifier for this predicate.
	 * 
	 * @return The predicate name.
	 */
	String getName();
}
