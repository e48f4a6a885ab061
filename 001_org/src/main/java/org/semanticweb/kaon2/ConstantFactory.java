// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/** The fragment's constant: a ground term holding a value (a function symbol of arity 0), interned. */
public class ConstantFactory extends AbstractTerm implements Constant, FunctionalTerm {
	/**
	 * Every ConstantFactory made by create is passed through this one pool shared by the class.
	 */
	protected static final InternPool<ConstantFactory> pool = new InternPool<ConstantFactory>();

	/**
	 * This is the key of equality and hash. It must not be null, because computeHash calls
	 * value.hashCode().
	 */
	protected final Object value;

	protected ConstantFactory(Object value) {
		this.value = value;
	}

	/**
	 * Builds a candidate from the value and returns whatever the pool's intern gives back for it.
	 */
	public static ConstantFactory create(Object value) {
		return pool.intern(new ConstantFactory(value));
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A constant holds no variable, so it is both ground and closed.
	 */
	public boolean isGround() {
		return true;
	}

	public boolean isClosed() {
		return true;
	}

	public void getFreeVariables(Set<Variable> variables) {
	}

	/**
	 * Returns a new empty HashSet on each call, so the caller may add to it.
	 */
	public Set<Variable> getFreeVariables() {
		return new HashSet<Variable>();
	}

	public boolean containsVariable(Variable variable) {
		return false;
	}

	/**
	 * The substitution cannot touch a constant, so the result is this even when the map binds
	 * variables.
	 */
	public Term apply(Map<Variable, Term> substitution) {
		return this;
	}

	/**
	 * AbstractTerm.equals checks the class first and then calls isEqualTo, so two constants are
	 * equal exactly when their values are equal. For example, Integer 5 and Double 5.0 give
	 * different constants, because Integer.equals(Double) is false.
	 */
	@Override
	protected int computeHash() {
		return value.hashCode();
	}

	@Override
	protected boolean isEqualTo(AbstractTerm other) {
		return value.equals(((ConstantFactory) other).value);
	}

	public void toString(StringBuffer buffer, Namespaces namespaces) {
		FunctionalTermImpl.appendTerm(this, buffer, namespaces);
	}
}
