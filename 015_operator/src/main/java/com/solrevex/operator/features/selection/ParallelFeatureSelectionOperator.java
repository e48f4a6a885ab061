/*
 * Feature selection whose population members are evaluated concurrently by a
 * ParallelPopulationEvaluator. getPopulationEvaluator creates and remembers the evaluator, and
 * runEvaluationProcess hands its lock to ConcurrencyTools.executeOnClone for subprocess 0, so the
 * evaluator must be created first.
 */
package com.solrevex.operator.features.selection;

import com.solrevex.ConcurrencyTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.ParallelPopulationEvaluator;
import com.solrevex.operator.features.PopulationEvaluator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

/**
 * Feature selection operator wrapper.
 * 
 * 
 */
public class ParallelFeatureSelectionOperator extends FeatureSelectionOperator {

	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";
	
	private ParallelPopulationEvaluator parallelPopulationEvaluator;
	

	public ParallelFeatureSelectionOperator(OperatorDescription description) {
		super(description);
		
		// Thread-pool parameters come from ConcurrencyTools here, and getParameterTypes adds
		// number_of_threads on top of them.
		ConcurrencyTools.installThreadPoolParameters(this);
	}

	protected PopulationEvaluator getPopulationEvaluator(ExampleSet eSet) throws OperatorException {
		parallelPopulationEvaluator = new ParallelPopulationEvaluator(this, eSet);
		return parallelPopulationEvaluator;
	}

	protected void runEvaluationProcess() throws OperatorException {
		// Uses the lock obtained from the evaluator's concurrency helper.
		ConcurrencyTools.executeOnClone(null, getSubprocess(0), null, parallelPopulationEvaluator.getLock(), getLogger());
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> list = super.getParameterTypes();

		// Accepts 1 up to Integer.MAX_VALUE threads and defaults to 2.
		list.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS, "Specifies the number of used threads for calculation", 1, Integer.MAX_VALUE, 2));

		return list;
	}
	
	
}
