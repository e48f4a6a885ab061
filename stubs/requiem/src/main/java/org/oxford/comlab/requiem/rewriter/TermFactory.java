// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): makes terms; equal terms are the same object, so terms compare by identity.
package org.oxford.comlab.requiem.rewriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermFactory {

	private final List<Variable> variables = new ArrayList<Variable>();
	private final Map<String, FunctionalTerm> functionalTerms = new HashMap<String, FunctionalTerm>();

	public synchronized Variable getVariable(int index) {
		while (variables.size() <= index) {
			variables.add(new Variable(variables.size()));
		}
		return variables.get(index);
	}

	public synchronized FunctionalTerm getFunctionalTerm(String name, Term... arguments) {
		StringBuilder key = new StringBuilder(name).append('(');
		for (Term argument : arguments) {
			key.append(System.identityHashCode(argument)).append(',');
		}
		String text = key.toString();
		FunctionalTerm term = functionalTerms.get(text);
		if (term == null || !sameArguments(term, arguments)) {
			term = new FunctionalTerm(name, arguments.clone());
			functionalTerms.put(text, term);
		}
		return term;
	}

	private static boolean sameArguments(FunctionalTerm term, Term[] arguments) {
		for (int i = 0; i < arguments.length; i++) {
			if (term.getArgument(i) != arguments[i]) {
				return false;
			}
		}
		return true;
	}

	/** A constant: a function term of arity 0 named by the value as given (e.g. a quoted id). */
	public FunctionalTerm getConstant(String value) {
		return getFunctionalTerm(value);
	}
}
