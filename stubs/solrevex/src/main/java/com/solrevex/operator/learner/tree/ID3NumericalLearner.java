// Stand-in for the SolreVex host core (not in this repository, served by no registry): ID3 that also splits numerical attributes (at the best midpoint of two values).
package com.solrevex.operator.learner.tree;

import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;

public class ID3NumericalLearner extends ID3Learner {

	public ID3NumericalLearner(OperatorDescription description) {
		super(description);
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.NUMERICAL_LABEL;
	}
}
