// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's query definition: a formula and its answer variables, with an optional label. */
public class QueryDefinitionFactory extends AbstractTerm implements QueryDefinition {
	protected final Object label;
	protected final Formula formula;
	protected final List<Variable> variables;

	protected QueryDefinitionFactory(Object label, Formula formula, List<Variable> variables) {
		this.label = label;
		this.formula = formula;
		this.variables = variables;
	}

	public static QueryDefinitionFactory create(Object label, Formula formula, List<Variable> variables) {
		return new QueryDefinitionFactory(label, formula, new ArrayList<Variable>(variables));
	}

	public static QueryDefinitionFactory create(Object label, Formula formula, Variable... variables) {
		return create(label, formula, Arrays.asList(variables));
	}

	protected Object[] parts() {
		return new Object[] { label, formula, variables };
	}
}
