/*
 * Relevance tree learner that builds with a ParallelTreeBuilder using a gain-ratio criterion at
 * 0.0 and no split preprocessing. Per-attribute benefit tasks run concurrently, but each one goes
 * through the learner's own calculateBenefit under a shared lock. executeInnerLearner uses that
 * same lock for the subprocess clone.
 */
package com.solrevex.operator.learner.tree;

import com.solrevex.ConcurrencyTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.criterions.GainRatioCriterion;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The concurrent version of {@link RelevanceTreeLearner}.
 * 
 *
 */
public class ParallelRelevanceTreeLearner extends RelevanceTreeLearner {	
	/**
	 * One lock shared by the benefit override and executeInnerLearner.
	 */
	private Lock lock = new ReentrantLock();
	
	public ParallelRelevanceTreeLearner(OperatorDescription description) {
		super(description);
		
		ConcurrencyTools.installThreadPoolParameters(this);
	}
	
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		TreeBuilder builder = new ParallelTreeBuilder(
				new GainRatioCriterion(0.0),
				getTerminationCriteria(exampleSet),
				getPruner(), null,
				new DecisionTreeLeafCreator(),
				getParameterAsBoolean("no_pre_pruning"),
				getParameterAsInt("number_of_prepruning_alternatives"), 
				getParameterAsInt("minimal_size_for_split"), getParameterAsInt("minimal_leaf_size"),
				this) {	
			
				@Override
				public Benefit calculateBenefit(ExampleSet exampleSet, Attribute attribute) throws OperatorException {
					// Serializes calls into the learner's calculateBenefit, so concurrent
					// attribute tasks enter it one at a time.
					lock.lock();
					try {
						return ParallelRelevanceTreeLearner.this.calculateBenefit(exampleSet, attribute);
					} finally {
						lock.unlock();
					}
				}
		};
		
		Tree root = builder.learnTree(exampleSet);
		return new TreeModel(exampleSet, root);
	}


	protected void executeInnerLearner() throws OperatorException {		
		// Passes the same lock that guards benefit calculation.
		ConcurrencyTools.executeOnClone(null, getSubprocess(0), null, lock, getLogger());
	}
}
