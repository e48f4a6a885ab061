package com.solrevex.operator.owl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * A logical rule <tt>head_1 v ... v head_m :- body_1, ..., body_n</tt>. An empty head makes the rule a
 * constraint, more than one head literal a disjunctive rule, an empty body a fact.
 */
public class LogicalRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The disjunction of head literals. */
	public List<Literal> head = new ArrayList<Literal>();

	/** The conjunction of body literals. */
	public List<Literal> body = new ArrayList<Literal>();

	/** The axiom the rule was translated from, if any. */
	public transient OWLAxiom origin;

	/** Ground instances of the rule (ids of the values of its variables), if computed. */
	public List<int[]> instances;

	/** The SQL query retrieving the instances of the body, if composed. */
	public String sql;

	@Override
	public String toString() {
		return StringUtils.join(head, " v ") + " :- " + StringUtils.join(body, ", ");
	}
}
