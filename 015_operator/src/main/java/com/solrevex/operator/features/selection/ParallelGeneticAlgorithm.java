/*
 * Genetic-algorithm feature selection that delegates population scoring to a
 * ParallelPopulationEvaluator. Individuals without a performance are evaluated as asynchronous
 * tasks, and runEvaluationProcess runs the subprocess under the evaluator's lock. It relies on
 * getPopulationEvaluator having been called first.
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
 * Genetic algorithm for feature selection. The individuals of a population are evaluated in parallel; the number of threads can be configured with the Parameter PARAMETER_NUMBER_OF_THREADS.
 * 
 */
public class ParallelGeneticAlgorithm extends GeneticAlgorithm {

	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";
	
	private ParallelPopulationEvaluator parallelPopulationEvaluator;

	public ParallelGeneticAlgorithm(OperatorDescription description) {
		super(description);

		// Installs the shared thread-pool parameters; number_of_threads is added separately in
		// getParameterTypes.
		ConcurrencyTools.installThreadPoolParameters(this);
	}

	protected PopulationEvaluator getPopulationEvaluator(ExampleSet eSet) throws OperatorException {
		
		// A new evaluator is built for every call and replaces the one whose lock
		// runEvaluationProcess will use.
		parallelPopulationEvaluator = new ParallelPopulationEvaluator(this, eSet);
		return parallelPopulationEvaluator;
	}

	protected void runEvaluationProcess() throws OperatorException {
		// Fails on a null field if no evaluator has been created yet.
		ConcurrencyTools.executeOnClone(null, getSubprocess(0), null, parallelPopulationEvaluator.getLock(), getLogger());
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> list = super.getParameterTypes();

		// Range 1 to Integer.MAX_VALUE, default 2.
		list.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS, "Specifies the number of used threads for calculation", 1, Integer.MAX_VALUE, 2));

		return list;
	}

	
}
