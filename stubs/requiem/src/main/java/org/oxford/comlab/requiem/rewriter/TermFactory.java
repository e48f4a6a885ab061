// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): makes terms: a variable per index (the same object), function terms that compare by structure.
package org.oxford.comlab.requiem.rewriter;

import java.util.ArrayList;
import java.util.List;

public class TermFactory {

	private final List<Variable> variables = new ArrayList<Variable>();

	public synchronized Variable getVariable(int index) {
		while (variables.size() <= index) {
			variables.add(new Variable(variables.size()));
		}
		return variables.get(index);
	}

	/** A new term: callers may overwrite the entries of its argument array in place. */
	public FunctionalTerm getFunctionalTerm(String name, Term... arguments) {
		return new FunctionalTerm(name, arguments.clone());
	}

	/** A constant: a function term of arity 0 named by the value as given (e.g. a quoted id). */
	public FunctionalTerm getConstant(String value) {
		return getFunctionalTerm(value);
	}
}
