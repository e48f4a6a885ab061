/*
 * ID3 tree learner that substitutes a ParallelTreeBuilder, which computes each attribute's split
 * benefit in its own asynchronous task and collects the non-null results.
 */
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

/**
 * A parallelized version of the {@link ID3Learner}. 
 * See {@link ParallelTreeBuilder} for more information about the parallelization.
 * 
 *
 */
public class ParallelID3Learner extends ID3Learner {
	
	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";

	public ParallelID3Learner(OperatorDescription description) {
		super(description);
	}

	protected TreeBuilder getTreeBuilder(ExampleSet exampleSet) throws OperatorException {
		// Passes true to disable pre-pruning, with 0 pre-pruning alternatives. The criterion uses
		// minimal_gain, and this operator is given to the builder's concurrency helper.
		return new ParallelTreeBuilder(createCriterion(getParameterAsDouble("minimal_gain")),
				getTerminationCriteria(exampleSet),
				getPruner(),
				getSplitPreprocessing(),
				new DecisionTreeLeafCreator(),
				true, 0, getParameterAsInt("minimal_size_for_split"), getParameterAsInt("minimal_leaf_size"), this);
	}
	
	public List<ParameterType> getParameterTypes() {
		
		List<ParameterType> types = super.getParameterTypes();
		
		// Accepts 1 to Integer.MAX_VALUE threads, default 2.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS,
				"The number of parallel executed computation threads.",
				1, Integer.MAX_VALUE, 2));
		
		return types;
	}
	
}
