// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): rewrites a conjunctive query (the clauses whose head is Q) over ontology clauses by resolution: each body
// atom is resolved with each ontology clause head, until nothing new (up to subsumption) comes; the result is the union of
// the function-free rewritings without auxiliary (AUX$) predicates, none subsumed by another. The mode is accepted and
// not distinguished. Recursive ontologies (not first-order rewritable) are cut at a body size and a clause count.
package org.oxford.comlab.requiem.rewriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Rewriter {

	public static final TermFactory m_termFactory = new TermFactory();

	public static final String QUERY_PREDICATE = "Q";

	static final int MAX_BODY_SIZE = 12;
	static final int MAX_DEPTH = 2;
	static final int MAX_CLAUSES = 20000;

	public List<Clause> rewrite(List<Clause> clauses, String mode) {
		List<Clause> ontology = new ArrayList<Clause>();
		List<Clause> generated = new ArrayList<Clause>();
		Deque<Clause> queue = new ArrayDeque<Clause>();
		Set<String> seen = new LinkedHashSet<String>();
		for (Clause clause : clauses) {
			if (clause.getHead() != null && QUERY_PREDICATE.equals(clause.getHead().getName())) {
				Clause query = clause;
				if (seen.add(query.m_canonicalRepresentation)) {
					generated.add(query);
					queue.add(query);
				}
			} else if (clause.getHead() != null) {
				ontology.add(clause);
			}
		}
		while (!queue.isEmpty() && generated.size() < MAX_CLAUSES) {
			Clause clause = queue.poll();
			if (!generated.contains(clause)) {
				continue;
			}
			int offset = 1;
			for (Variable variable : clause.getVariables()) {
				offset = Math.max(offset, variable.getIndex() + 1);
			}
			for (int i = 0; i < clause.getBody().length; i++) {
				for (Clause axiom : ontology) {
					Clause renamed = axiom.renameVariables(m_termFactory, offset);
					Substitution mgu = Substitution.mostGeneralUnifier(clause.getBody()[i], renamed.getHead(), m_termFactory);
					if (mgu == null) {
						continue;
					}
					Clause resolvent = resolve(clause, i, renamed, mgu);
					if (resolvent == null || !seen.add(resolvent.m_canonicalRepresentation) || subsumed(resolvent, generated)) {
						continue;
					}
					generated.removeIf(other -> resolvent.subsumes(other, false));
					generated.add(resolvent);
					queue.add(resolvent);
				}
			}
		}
		List<Clause> result = new ArrayList<Clause>();
		for (Clause clause : generated) {
			if (isFunctionFree(clause) && !hasAuxiliary(clause)) {
				result.add(clause);
			}
		}
		return result;
	}

	private static Clause resolve(Clause clause, int index, Clause axiom, Substitution mgu) {
		Set<Term> body = new LinkedHashSet<Term>();
		for (int j = 0; j < clause.getBody().length; j++) {
			if (j != index) {
				body.add(clause.getBody()[j].apply(mgu, m_termFactory));
			}
		}
		for (Term atom : axiom.getBody()) {
			body.add(atom.apply(mgu, m_termFactory));
		}
		Term head = clause.getHead().apply(mgu, m_termFactory);
		if (body.size() > MAX_BODY_SIZE || depth(head) > 1) {
			return null;
		}
		for (Term atom : body) {
			if (depth(atom) > MAX_DEPTH) {
				return null;
			}
		}
		return new Clause(body.toArray(new Term[body.size()]), head).renameVariables(m_termFactory, 0);
	}

	private static boolean subsumed(Clause clause, List<Clause> clauses) {
		for (Clause other : clauses) {
			if (other.subsumes(clause, false)) {
				return true;
			}
		}
		return false;
	}

	/** The depth of an atom: 1 when its arguments are variables or constants. */
	private static int depth(Term atom) {
		return atom.getDepth();
	}

	static boolean isFunctionFree(Clause clause) {
		if (clause.getHead() != null && depth(clause.getHead()) > 1) {
			return false;
		}
		for (Term atom : clause.getBody()) {
			if (depth(atom) > 1) {
				return false;
			}
		}
		return true;
	}

	static boolean hasAuxiliary(Clause clause) {
		for (Term atom : clause.getBody()) {
			if (atom.getName().startsWith("AUX$")) {
				return true;
			}
		}
		return false;
	}
}
