// Stand-in for the SolreVex host core (not in this repository, served by no registry): gives every individual of a population without
// performance its performance.
package com.solrevex.operator.features;

import com.solrevex.operator.OperatorException;

public interface PopulationEvaluator {

	void evaluate(Population population) throws OperatorException;
}
