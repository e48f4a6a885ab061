// Stand-in for the SolreVex host core (not in this repository, served by no registry): greedy forward or backward feature selection, cut
// down to the smallest flow its subclasses need: each generation adds (forward) or removes (backward) one attribute to or from the best
// set so far, in every possible way, and the search stops when no candidate is better than that set.
package com.solrevex.operator.features.selection;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.FeatureOperator;
import com.solrevex.operator.features.Individual;
import com.solrevex.operator.features.Population;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;

public class FeatureSelectionOperator extends FeatureOperator {

	public static final String PARAMETER_SELECTION_DIRECTION = "selection_direction";
	public static final String[] DIRECTIONS = { "forward", "backward" };
	public static final int FORWARD = 0;

	private Individual current;

	public FeatureSelectionOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Population createInitialPopulation(ExampleSet exampleSet) throws OperatorException {
		int n = exampleSet.getAttributes().size();
		current = null;
		Population population = new Population();
		if (getParameterAsInt(PARAMETER_SELECTION_DIRECTION) == FORWARD) {
			return neighbours(new double[n], 1.0d);
		}
		double[] all = new double[n];
		java.util.Arrays.fill(all, 1.0d);
		population.add(new Individual(all));
		return population;
	}

	@Override
	protected Population nextGeneration(Population evaluated, int generation) throws OperatorException {
		Individual best = evaluated.getBest();
		if (current != null && best.getPerformance().getMainCriterionValue() <= current.getPerformance().getMainCriterionValue()) {
			return null;
		}
		current = best;
		boolean forward = getParameterAsInt(PARAMETER_SELECTION_DIRECTION) == FORWARD;
		return neighbours(current.getWeights(), forward ? 1.0d : 0.0d);
	}

	/** Every vector that differs from the given one in one attribute, set to the value; never an empty one. */
	private static Population neighbours(double[] weights, double value) {
		Population population = new Population();
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] != value) {
				double[] neighbour = weights.clone();
				neighbour[i] = value;
				Individual individual = new Individual(neighbour);
				if (individual.getNumberOfUsedAttributes() > 0) {
					population.add(individual);
				}
			}
		}
		return population;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_SELECTION_DIRECTION, "Add (forward) or remove (backward) attributes.",
				DIRECTIONS, FORWARD));
		return types;
	}
}
