package com.solrevex.operator.learner.tree;

import com.solrevex.AsynchronousTask;
import com.solrevex.ConcurrentOperationHelper;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.criterions.Criterion;

import java.util.List;
import java.util.Vector;

/**
 * The main parallelization idea is that calculating the benefit of splitting for each column is the most expensive part 
 * of finding the correct split attribute and can be parallelized quite easy. Therefor the original {@link TreeBuilder}
 * is simply extended by overwriting the <code>calculateAllBenefits()</code> method in order to submit benefit calculation
 * to different asynchronous threads.
 * 
 *
 */
public class ParallelTreeBuilder extends TreeBuilder {

	private ConcurrentOperationHelper<ExampleSet> operationHelper;
	/**
	 * Replaced on every calculateAllBenefits call. Tasks read this field at the moment they add,
	 * so it must be assigned before they are submitted.
	 */
	private Vector<Benefit> benefits; 
	
	public ParallelTreeBuilder(Criterion criterion,
			List<Terminator> terminationCriteria,
			Pruner pruner, SplitPreprocessing preprocessing,
			LeafCreator leafCreator, boolean noPrePruning,
			int numberOfPrepruningAlternatives, int minSizeForSplit, int minLeafSize,
			Operator operator) {
		super(criterion, terminationCriteria, pruner, preprocessing, leafCreator, noPrePruning, numberOfPrepruningAlternatives, minSizeForSplit, minLeafSize);
		operationHelper = new ConcurrentOperationHelper<ExampleSet>(operator, false) {
			
			@Override
			protected void run(final ExampleSet trainingSet) throws OperatorException {
				// Submits one task per regular attribute of the training set. A set with no
				// attributes yields an empty result.
				for (final Attribute attribute: trainingSet.getAttributes()) {
					executeAsynchronously(new AsynchronousTask() {
						@Override
						public void run() throws OperatorException {
							Benefit benefit = ParallelTreeBuilder.this.calculateBenefit(trainingSet, attribute);
							// Null benefits are dropped, so the result can be shorter than the
							// attribute count, or empty.
							if (benefit != null) {
								// Locks the vector itself, which is the same monitor its own
								// methods use.
								synchronized (ParallelTreeBuilder.this.benefits) {
									ParallelTreeBuilder.this.benefits.add(benefit);
								}
							}
						}
					});
				}
			}
		};
	}
	
	/**
	 * Entries follow task completion order, not attribute order. Two concurrent calls on one
	 * builder would overwrite each other's vector.
	 */
	protected Vector<Benefit> calculateAllBenefits(ExampleSet trainingSet) throws OperatorException {
		// A fresh vector keeps benefits from an earlier split out of this result.
		benefits = new Vector<Benefit>();
		operationHelper.run(trainingSet, true);
		
		return benefits;
	}
}
