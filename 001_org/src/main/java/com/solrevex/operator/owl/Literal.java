/*
 * Represents a predicate IRI applied to string arguments. Equality and hashing use only the
 * predicate and argument contents, so literals can serve as set or map keys. Printing gives a
 * literal as name(args) and an array of literals as {l1, l2}.
 */
package com.solrevex.operator.owl;

import org.apache.commons.lang.StringUtils;
import org.semanticweb.owlapi.model.IRI;

/**
 * Representation of a literal
 * 
 * 
 */
public class Literal {

	public int id = 0;
	public IRI predicate;
	public String[] arguments;
	public int[] values;

	public Literal() {}

	public Literal(IRI predicate, String... arguments) {
		this.predicate = predicate;
		this.arguments = arguments;
		this.values = null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Literal))
			return false;
		Literal l = (Literal) o;
		// The id and values fields play no part here, so literals differing only in those compare
		// equal.
		if (!predicate.equals(l.predicate) || arguments.length != l.arguments.length)
			return false;
		for (int i = 0; i < arguments.length; i++)
			if (!arguments[i].equals(l.arguments[i]))
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		int code = predicate.hashCode();
		// Summing the argument hashes stays consistent with equals, because equal literals hold
		// equal arguments.
		for (int i = 0; i < arguments.length; i++)
			code += arguments[i].hashCode();
		return code;
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		String fragment = predicate.getFragment();
		// With a fragment, as for an IRI ending in #knows with arguments a and b, this prints
		// knows(a,b); otherwise the full IRI text is printed.
		if (fragment != null)
			strBuf.append(fragment);
		else
			strBuf.append(predicate.toString());
		strBuf.append('(');
		strBuf.append(StringUtils.join(arguments, ","));
		strBuf.append(')');
		return strBuf.toString();
	}

	public static String toString(Literal[] atoms) {
		return new StringBuilder("{").append(StringUtils.join(atoms, ", ")).append("}").toString();
	}
}
