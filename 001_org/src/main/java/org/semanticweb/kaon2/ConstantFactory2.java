// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/** The fragment's variable, interned by its name. */
public class ConstantFactory2 extends AbstractTerm implements Variable {
	protected static final InternPool<ConstantFactory2> pool = new InternPool<ConstantFactory2>();

	protected final String name;

	/**
	 * The name is the key of equality and hash. It must not be null, or computeHash throws.
	 */
	protected ConstantFactory2(String name) {
		this.name = name;
	}

	public static ConstantFactory2 create(String name) {
		return pool.intern(new ConstantFactory2(name));
	}

	public String getVariableName() {
		return name;
	}

	/**
	 * A variable is free in itself, so it is neither ground nor closed.
	 */
	public boolean isGround() {
		return false;
	}

	public boolean isClosed() {
		return false;
	}

	/**
	 * Adds itself to the caller's set. Collecting over a whole formula therefore lists each
	 * variable once.
	 */
	public void getFreeVariables(Set<Variable> variables) {
		variables.add(this);
	}

	/**
	 * Collections.singleton is immutable, so it is copied into a HashSet that the caller may
	 * change.
	 */
	public Set<Variable> getFreeVariables() {
		return new HashSet<Variable>(Collections.singleton(this));
	}

	/**
	 * Compares by identity, not by name. A different object with the same name does not match
	 * here, even though equals would call the two equal.
	 */
	public boolean containsVariable(Variable variable) {
		return this == variable;
	}

	/**
	 * The map lookup uses equals and hashCode, which go by name. With {?x→c}, ?x gives c and ?y
	 * stays ?y. A variable mapped to null also stays itself.
	 */
	public Term apply(Map<Variable, Term> substitution) {
		Term term = substitution.get(this);
		return term == null ? this : term;
	}

	@Override
	protected int computeHash() {
		return name.hashCode();
	}

	@Override
	protected boolean isEqualTo(AbstractTerm other) {
		return name.equals(((ConstantFactory2) other).name);
	}

	/**
	 * Prints '?' and then the name, so a variable named "x" prints as "?x".
	 */
	public void toString(StringBuffer buffer, Namespaces namespaces) {
		buffer.append('?').append(name);
	}
}
