// Stand-in for the SolreVex host core (not in this repository, served by no registry): how good a split is.
package com.solrevex.operator.learner.tree.criterions;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

public interface Criterion {

	/** The benefit of splitting on the attribute: by its values for a nominal one, at splitValue for a numerical one. */
	double getBenefit(ExampleSet exampleSet, Attribute attribute, double splitValue);

	/** A split whose benefit is below this is not made. */
	double getMinimalGain();
}
