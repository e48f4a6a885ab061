/*
 * Evolutionary feature weighting whose individuals, as weight vectors, are scored concurrently by
 * a ParallelPopulationEvaluator. Each evaluation runs on a clean clone weighted by the individual.
 * runEvaluationProcess executes subprocess 0 guarded by that evaluator's lock, so
 * getPopulationEvaluator has to run first.
 */
package com.solrevex.operator.features.weighting;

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
 * Evolutionary weighting operator whose individuals are evaluated in parallel.
 * 
 */
public class ParallelEvolutionaryWeighting extends EvolutionaryWeighting {

	public static final String PARAMETER_NUMBER_OF_THREADS = "number_of_threads";	
	
	private ParallelPopulationEvaluator parallelPopulationEvaluator;

	public ParallelEvolutionaryWeighting(OperatorDescription description) {
		super(description);

		// Adds the ConcurrencyTools thread-pool parameters to this operator.
		ConcurrencyTools.installThreadPoolParameters(this);
	}

	@Override
	protected PopulationEvaluator getPopulationEvaluator(ExampleSet eSet) throws OperatorException {
		// Remembered so that runEvaluationProcess can fetch the lock of the most recent evaluator.
		parallelPopulationEvaluator = new ParallelPopulationEvaluator(this, eSet);
		return parallelPopulationEvaluator;
	}

	@Override
	protected void runEvaluationProcess() throws OperatorException {
		// Throws on a null field if called before getPopulationEvaluator.
		ConcurrencyTools.executeOnClone(null, getSubprocess(0), null, parallelPopulationEvaluator.getLock(), getLogger());
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> list = super.getParameterTypes();

		// Thread count between 1 and Integer.MAX_VALUE, default 2.
		list.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_THREADS, "Specifies the number of used threads for calculation", 1, Integer.MAX_VALUE, 2));

		return list;
	}
}
