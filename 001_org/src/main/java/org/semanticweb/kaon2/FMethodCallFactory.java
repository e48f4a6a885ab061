// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.*;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.*;
import org.semanticweb.kaon2.api.logic.*;

/**
 * The fragment's F-logic method call: a method with arguments, its type and its values. The
 * method-call syntax is hidden in the fragment, so {@link #parse} refuses.
 */
public class FMethodCallFactory extends AbstractTerm implements FMethodCall {
	/**
	 * The shared empty array used by the create overload that takes no arguments.
	 */
	public static final Term[] NO_ARGUMENTS = new Term[0];

	/**
	 * Every create path ends in the array overload, which returns what this pool's intern gives
	 * back.
	 */
	protected static final InternPool<FMethodCallFactory> pool = new InternPool<FMethodCallFactory>();

	protected final Term method;
	protected final Term[] arguments;
	protected final FMethodCallType type;
	protected final Object[] values;

	protected FMethodCallFactory(Term method, Term[] arguments, FMethodCallType type, Object[] values) {
		this.method = method;
		this.arguments = arguments;
		this.type = type;
		this.values = values;
	}

	/**
	 * Both arrays are cloned first, so later writes into the caller's arrays cannot change a call
	 * that has already been built.
	 */
	public static FMethodCallFactory create(Term method, Term[] arguments, FMethodCallType type, Object[] values) {
		return pool.intern(new FMethodCallFactory(method, arguments.clone(), type, values.clone()));
	}

	/**
	 * The list forms turn both lists into arrays and then go through the array overload, which
	 * clones them once more.
	 */
	public static FMethodCallFactory create(Term method, List<? extends Term> arguments, FMethodCallType type, List<? extends Object> values) {
		return create(method, arguments.toArray(new Term[0]), type, values.toArray());
	}

	/**
	 * A single value becomes a one-element values array, so every call keeps its values in an
	 * array.
	 */
	public static FMethodCallFactory create(Term method, Term[] arguments, FMethodCallType type, Object value) {
		return create(method, arguments, type, new Object[] { value });
	}

	public static FMethodCallFactory create(Term method, List<? extends Term> arguments, FMethodCallType type, Object value) {
		return create(method, arguments.toArray(new Term[0]), type, new Object[] { value });
	}

	public static FMethodCallFactory create(Term method, FMethodCallType type, Object value) {
		return create(method, NO_ARGUMENTS, type, new Object[] { value });
	}

	/**
	 * Always throws, whatever the tokenizer holds, and consumes no tokens.
	 */
	public static FMethodCall parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		throw new KAON2Exception("The method call syntax is hidden in this fragment.");
	}

	/**
	 * Method, arguments, type and values are all parts, so two calls that differ only in type are
	 * different parts lists.
	 */
	protected Object[] parts() {
		return new Object[] { method, arguments, type, values };
	}

	/**
	 * Gathers the method, every argument, and only those values that are Terms; other values are
	 * skipped, so they never count for groundness, closedness or free variables.
	 */
	private List<Term> terms() {
		List<Term> terms = new ArrayList<Term>();
		terms.add(method);
		terms.addAll(Arrays.asList(arguments));
		for (Object value : values)
			if (value instanceof Term)
				terms.add((Term) value);
		return terms;
	}

	/**
	 * True only if every gathered term is ground; the method is always in the list, so the loop
	 * never runs over an empty list.
	 */
	public boolean isGround() {
		for (Term term : terms())
			if (!term.isGround())
				return false;
		return true;
	}

	public boolean isClosed() {
		for (Term term : terms())
			if (!term.isClosed())
				return false;
		return true;
	}

	public void getFreeVariables(Set<Variable> variables) {
		for (Term term : terms())
			term.getFreeVariables(variables);
	}

	/**
	 * Substitutes into the method, each argument and each Term value, carries other values over
	 * unchanged and keeps the type; the result goes back through create, so it is cloned and
	 * interned.
	 */
	public FMethodCall apply(Map<Variable, Term> substitution) {
		Term[] newArguments = new Term[arguments.length];
		for (int i = 0; i < arguments.length; i++)
			newArguments[i] = arguments[i].apply(substitution);
		Object[] newValues = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			newValues[i] = values[i] instanceof Term ? ((Term) values[i]).apply(substitution) : values[i];
		return create(method.apply(substitution), newArguments, type, newValues);
	}
}
