// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): a Horn clause <tt>head &lt;- body</tt>; a null head makes it a Boolean query or a constraint.
package org.oxford.comlab.requiem.rewriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clause {

	private final Term[] body;
	private final Term head;
	/** The text of the clause with its variables renamed in order of appearance: equal for variants. */
	public String m_canonicalRepresentation;

	public Clause(Term[] body, Term head) {
		this.body = body;
		this.head = head;
		this.m_canonicalRepresentation = canonical();
	}

	public Term[] getBody() {
		return body;
	}

	public Term getHead() {
		return head;
	}

	public boolean hasGroundBody() {
		for (Term atom : body) {
			if (!atom.isGround()) {
				return false;
			}
		}
		return true;
	}

	/** The variables of the clause in order of appearance, head first. */
	public List<Variable> getVariables() {
		List<Variable> variables = new ArrayList<Variable>();
		if (head != null) {
			collect(head, variables);
		}
		for (Term atom : body) {
			collect(atom, variables);
		}
		return variables;
	}

	private static void collect(Term term, List<Variable> variables) {
		if (term instanceof Variable) {
			if (!variables.contains(term)) {
				variables.add((Variable) term);
			}
		} else {
			for (Term argument : term.getArguments()) {
				collect(argument, variables);
			}
		}
	}

	/** The clause with its variables renamed apart from 0 upwards by order of appearance. */
	public Clause renameVariables(TermFactory termFactory, int offset) {
		Substitution renaming = new Substitution();
		List<Variable> variables = getVariables();
		for (int i = 0; i < variables.size(); i++) {
			renaming.put(variables.get(i), termFactory.getVariable(offset + i));
		}
		return apply(renaming, termFactory);
	}

	public Clause apply(Substitution substitution, TermFactory termFactory) {
		Term[] newBody = new Term[body.length];
		for (int i = 0; i < body.length; i++) {
			newBody[i] = body[i].apply(substitution, termFactory);
		}
		return new Clause(newBody, head == null ? null : head.apply(substitution, termFactory));
	}

	public boolean isEquivalentUpToVariableRenaming(Clause other) {
		return m_canonicalRepresentation.equals(other.m_canonicalRepresentation);
	}

	/**
	 * Theta-subsumption: a substitution maps this clause's head onto the other's and each of its body
	 * atoms onto one of the other's body atoms. With strict, the other clause must also have more body
	 * atoms. A clause without head subsumes only clauses without head, likewise with a head.
	 */
	public boolean subsumes(Clause other, boolean strict) {
		if ((head == null) != (other.head == null)) {
			return false;
		}
		if (strict && body.length >= other.body.length) {
			return false;
		}
		Map<Variable, Term> binding = new HashMap<Variable, Term>();
		if (head != null && !match(head, other.head, binding)) {
			return false;
		}
		return matchBody(0, other, binding);
	}

	private boolean matchBody(int index, Clause other, Map<Variable, Term> binding) {
		if (index == body.length) {
			return true;
		}
		for (Term target : other.body) {
			Map<Variable, Term> extended = new HashMap<Variable, Term>(binding);
			if (match(body[index], target, extended) && matchBody(index + 1, other, extended)) {
				return true;
			}
		}
		return false;
	}

	/** One-way matching: variables of the pattern may be bound, the target's are fixed. */
	private static boolean match(Term pattern, Term target, Map<Variable, Term> binding) {
		if (pattern instanceof Variable) {
			Term bound = binding.get(pattern);
			if (bound == null) {
				binding.put((Variable) pattern, target);
				return true;
			}
			return bound.equals(target);
		}
		if (target instanceof Variable || !pattern.getName().equals(target.getName())
				|| pattern.getArity() != target.getArity()) {
			return false;
		}
		for (int i = 0; i < pattern.getArity(); i++) {
			if (!match(pattern.getArgument(i), target.getArgument(i), binding)) {
				return false;
			}
		}
		return true;
	}

	private String canonical() {
		Map<Variable, String> names = new HashMap<Variable, String>();
		for (Variable variable : getVariables()) {
			names.put(variable, "?" + names.size());
		}
		String[] atoms = new String[body.length];
		for (int i = 0; i < body.length; i++) {
			atoms[i] = write(body[i], names);
		}
		Arrays.sort(atoms);
		StringBuilder text = new StringBuilder(head == null ? "" : write(head, names)).append(" <- ");
		for (int i = 0; i < atoms.length; i++) {
			text.append(i > 0 ? ", " : "").append(atoms[i]);
		}
		return text.toString();
	}

	private static String write(Term term, Map<Variable, String> names) {
		if (term instanceof Variable) {
			return names.get(term);
		}
		if (term.getArity() == 0) {
			return term.getName();
		}
		StringBuilder text = new StringBuilder(term.getName()).append('(');
		for (int i = 0; i < term.getArity(); i++) {
			text.append(i > 0 ? "," : "").append(write(term.getArgument(i), names));
		}
		return text.append(')').toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(head == null ? "" : head.toString()).append(" <- ");
		for (int i = 0; i < body.length; i++) {
			text.append(i > 0 ? ", " : "").append(body[i]);
		}
		return text.toString();
	}
}
