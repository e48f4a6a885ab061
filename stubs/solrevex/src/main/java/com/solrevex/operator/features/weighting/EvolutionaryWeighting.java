// Stand-in for the SolreVex host core (not in this repository, served by no registry): evolutionary attribute weighting, cut down to the
// smallest flow its subclasses need: weights in [0, 1], children are a parent's weights plus Gaussian noise of mutation_variance.
package com.solrevex.operator.features.weighting;

import java.util.List;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.features.EvolutionarySearch;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.UndefinedParameterError;

public class EvolutionaryWeighting extends EvolutionarySearch {

	public static final String PARAMETER_MUTATION_VARIANCE = "mutation_variance";

	public EvolutionaryWeighting(OperatorDescription description) {
		super(description);
	}

	@Override
	protected double[] randomIndividual(int n) {
		double[] weights = new double[n];
		for (int i = 0; i < n; i++) {
			weights[i] = random.nextDouble();
		}
		return weights;
	}

	@Override
	protected double[] child(double[] parent1, double[] parent2) {
		double sigma;
		try {
			sigma = Math.sqrt(getParameterAsDouble(PARAMETER_MUTATION_VARIANCE));
		} catch (UndefinedParameterError e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		double[] weights = parent1.clone();
		for (int i = 0; i < weights.length; i++) {
			weights[i] = Math.min(1.0d, Math.max(0.0d, weights[i] + sigma * random.nextGaussian()));
		}
		return weights;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_MUTATION_VARIANCE, "Variance of the Gaussian mutation.", 0,
				Double.POSITIVE_INFINITY, 0.1));
		return types;
	}
}
