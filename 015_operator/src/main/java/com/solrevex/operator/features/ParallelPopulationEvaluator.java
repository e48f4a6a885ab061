/*
 * Evaluates the individuals of a feature population that have no performance yet, running the
 * owning FeatureOperator's evaluation process once per individual as asynchronous tasks. Each task
 * builds a weighted copy of the stored example set from the individual's weights, evaluates it and
 * writes the resulting performance back onto the individual. Operators create it in
 * getPopulationEvaluator and pass getLock to ConcurrencyTools.executeOnClone.
 */
package com.solrevex.operator.features;

import com.solrevex.AsynchronousTask;
import com.solrevex.ConcurrentOperationHelper;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceVector;

import java.util.concurrent.locks.Lock;

/**
 * Parallel wrapper for the execution of a FeatureOperator subprocess.
 * 
 */
public class ParallelPopulationEvaluator implements PopulationEvaluator {

	/**
	 * Read by every task; each task evaluates its own clone built from this set.
	 */
	private ExampleSet originalSet;

	private FeatureOperator operator;

	private ConcurrentOperationHelper<Population> concurrencyHelper;

	private class PopulationEvaluationThread implements AsynchronousTask {

		private Population population;
		private FeatureOperator operator;
		private int individualIndex;

		public PopulationEvaluationThread(Population population, FeatureOperator operator, int individualIndex) {
			this.population = population;
			this.operator = operator;
			this.individualIndex = individualIndex;
		}

		public void run() throws OperatorException {
			Individual individual = population.get(individualIndex);
			// Checked again here so that an individual that already has a performance is not
			// evaluated twice.
			if (individual.getPerformance() == null) {
				double[] weights = individual.getWeights();
				ExampleSet clone = FeatureOperator.createCleanClone(originalSet, weights);		
				PerformanceVector performanceVector = operator.executeEvaluationProcess(clone);
				individual.setPerformance(performanceVector);
			}
		}
	}

	public ParallelPopulationEvaluator(FeatureOperator operator, ExampleSet originalSet) {
		this.operator = operator;
		this.originalSet = originalSet;

		concurrencyHelper = new ConcurrentOperationHelper<Population>(operator) {
			

			@Override
			protected void run(Population population) throws OperatorException {
				// Walks from the last index down to 0. For 3 individuals where index 1 already has
				// a performance, tasks are queued for indices 2 and 0 only.
				for (int p = population.getNumberOfIndividuals() - 1; p >= 0; p--) {
					Individual individual = population.get(p);
					if (individual.getPerformance() == null)
						executeAsynchronously(new PopulationEvaluationThread(population, ParallelPopulationEvaluator.this.operator, p));
				}
			}
		};

	}

	public Lock getLock() {
		return concurrencyHelper.getLock();
	}

	public void evaluate(Population population) throws OperatorException {
		concurrencyHelper.run(population, true);
	}
}
