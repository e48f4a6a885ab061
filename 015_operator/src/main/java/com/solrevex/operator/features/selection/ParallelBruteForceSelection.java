/*
 * Brute-force feature selection whose candidate feature sets are scored concurrently by a
 * ParallelPopulationEvaluator, with thread-pool parameters installed at construction.
 */
package com.solrevex.operator.features.selection;

import com.solrevex.ConcurrencyTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.ParallelPopulationEvaluator;
import com.solrevex.operator.features.PopulationEvaluator;

/**
 * Brute force approach for feature selection operator.
 * 
 *
 */
public class ParallelBruteForceSelection extends BruteForceSelection {

	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";

	private ParallelPopulationEvaluator parallelPopulationEvaluator;

	public ParallelBruteForceSelection(OperatorDescription description) {
		super(description);

		ConcurrencyTools.installThreadPoolParameters(this);
	}

	/**
	 * Keeps the evaluator so runEvaluationProcess can reach its lock. This must run before
	 * runEvaluationProcess, because until then the field is null.
	 */
	protected PopulationEvaluator getPopulationEvaluator(ExampleSet eSet) throws OperatorException {
		parallelPopulationEvaluator = new ParallelPopulationEvaluator(this, eSet);
		return parallelPopulationEvaluator;
	}

	protected void runEvaluationProcess() throws OperatorException {
		// Runs subprocess 0 through executeOnClone, guarded by the evaluator's lock.
		ConcurrencyTools.executeOnClone(null, getSubprocess(0), null, parallelPopulationEvaluator.getLock(), getLogger());
	}
	
	

}
