/*
 * Wraps a list of query-rewriter clauses as a result object, giving indexed access, size and a
 * text form that shows only the count; the given list is stored as is, not copied.
 */
package com.solrevex.operator.owl;

import java.util.List;

import org.oxford.comlab.requiem.rewriter.Clause;

import com.solrevex.operator.ResultObjectAdapter;

/**
 * Holds a list of clauses of the query rewriter (ontology clauses, constraints or rewritings).
 */
public class ClauseList extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the clauses are left out when the object is serialized.
	 */
	private final transient List<Clause> clauses;

	public ClauseList(List<Clause> clauses) {
		this.clauses = clauses;
	}

	public List<Clause> getClauses() {
		return clauses;
	}

	public Clause getClause(int index) {
		return clauses.get(index);
	}

	public int size() {
		return clauses.size();
	}

	@Override
	public String toString() {
		return new StringBuilder("Contains ").append(clauses.size()).append(" clauses.").toString();
	}
}
