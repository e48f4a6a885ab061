// Stand-in for the SolreVex host core (not in this repository, served by no registry): the capabilities a learner or weighting declares.
package com.solrevex.operator;

public enum OperatorCapability {
	POLYNOMINAL_ATTRIBUTES, BINOMINAL_ATTRIBUTES, NUMERICAL_ATTRIBUTES, POLYNOMINAL_LABEL, BINOMINAL_LABEL, NUMERICAL_LABEL,
	ONE_CLASS_LABEL, NO_LABEL, UPDATABLE, WEIGHTED_EXAMPLES, MISSING_VALUES, FORMULA_PROVIDER
}
