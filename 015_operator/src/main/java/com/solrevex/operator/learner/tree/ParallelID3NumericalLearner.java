/*
 * Numerical ID3 learner that builds its tree with a ParallelTreeBuilder, so each attribute's split
 * benefit is computed as a separate asynchronous task.
 */
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

/**
 * A parallelized version of the {@link ID3NumericalLearner}. 
 * See {@link ParallelTreeBuilder} for more information about the parallelization.
 * 
 *
 */
public class ParallelID3NumericalLearner extends ID3NumericalLearner {
	
	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";

	public ParallelID3NumericalLearner(OperatorDescription description) {
		super(description);
	}

	public List<ParameterType> getParameterTypes() {
		
		List<ParameterType> types = super.getParameterTypes();
		
		// Lets the user choose 1 to Integer.MAX_VALUE threads; the default is 2.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS,
				"The number of parallel executed computation threads.",
				1, Integer.MAX_VALUE, 2));
		
		return types;
	}

	protected TreeBuilder getTreeBuilder(ExampleSet exampleSet) throws OperatorException {
		// Pre-pruning is off (true) with 0 alternatives. Split and leaf sizes come from
		// parameters, and this operator backs the builder's concurrency helper.
		return new ParallelTreeBuilder(createCriterion(getParameterAsDouble("minimal_gain")),
				getTerminationCriteria(exampleSet),
				getPruner(),
				getSplitPreprocessing(),
				new DecisionTreeLeafCreator(),
				true, 0, getParameterAsInt("minimal_size_for_split"), getParameterAsInt("minimal_leaf_size"), this);
	}
}
