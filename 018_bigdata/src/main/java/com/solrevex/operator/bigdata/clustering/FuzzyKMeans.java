/*
 * Runs fuzzy k-means by reusing BaseClusterer's input handling and supplying a FuzzyKMeansRunner.
 * The constructor turns off k, so the base class sends k = 0 and never reads the canopy parameter.
 * runClusterer then always enables canopy initialization. It adds the convergence delta and
 * fuzzyness to the runner that the base class has already configured, and runs it.
 */
package com.solrevex.operator.bigdata.clustering;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.bigdata.runner.BaseClustererRunner;
import com.solrevex.operator.bigdata.runner.FuzzyKMeansRunner;
import com.solrevex.operator.bigdata.runner.helpers.ClusteringResult;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.List;

public class FuzzyKMeans extends BaseClusterer {

	public static final String PARAMETER_CONVERGENCE_DELTA = "convergence_delta";
	
	public static final String PARAMETER_FUZZYNESS = "fuzzyness";
	

	/**
	 * These flags are assigned after super(), so they take effect in doWork and getParameterTypes,
	 * but not in calls made during the base constructor.
	 */
	public FuzzyKMeans(OperatorDescription description) {
		super(description);
		useCanopyInitializer = true;
		useK = false;
		useMaxRuns = true;
		exampleSetInput.addPrecondition(new SimplePrecondition(exampleSetInput,
				new ExampleSetMetaData()));

		getTransformer().addRule(
				new GenerateNewMDRule(modelOutput, new MetaData(ClusterModel.class)));
		getTransformer().addRule(
				new ExampleSetPassThroughRule(exampleSetInput, originalExampleSetOutput, SetRelation.EQUAL) {

					@Override
					public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) {
						if (addsClusterAttribute()) {
						}
						return metaData;
					}
				});
	}
	
	@Override
	protected BaseClustererRunner getRunner() {
		return new FuzzyKMeansRunner();
	}

	@Override
	protected ClusteringResult runClusterer(BaseClustererRunner clusterRunner)
			throws Exception {
		double convergenceDelta = getParameterAsDouble(PARAMETER_CONVERGENCE_DELTA);
		// The parameter is read as a double and narrowed to float before the range test, and the
		// runner receives the float.
		float fuzzyness = (float) getParameterAsDouble(PARAMETER_FUZZYNESS);
		// Written as a negated greater-than, so NaN is rejected along with values such as 1.0 or
		// 0.5; 1.5 passes.
		if (!(fuzzyness > 1.0f)) {
			throw new IllegalArgumentException("The parameter " + PARAMETER_FUZZYNESS + " must be greater than 1.");
		}
				
		FuzzyKMeansRunner fuzzyRunner = (FuzzyKMeansRunner) clusterRunner;
		// Overrides the false value the base class set, so initial clusters always come from
		// canopy using threshold_1 and threshold_2.
		fuzzyRunner.setInitializeWithCanopy(true);
		fuzzyRunner.setConvergenceDelta(convergenceDelta);
		fuzzyRunner.setFuzzyness(fuzzyness);
		// The cast assumes run() returns a ClusteringResult; any other type raises
		// ClassCastException, which doWork wraps as an OperatorException.
		return (ClusteringResult) fuzzyRunner.run();
	}

	protected boolean addsClusterAttribute() {
		return getParameterAsBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(1, new ParameterTypeDouble(PARAMETER_CONVERGENCE_DELTA,
				"The optional convergence delta.", 1, Integer.MAX_VALUE, 0.5, false));
		// The lower bound Math.nextUp(1.0f) is the smallest float above 1, which matches the
		// strict greater-than-1 check in runClusterer.
		types.add(2, new ParameterTypeDouble(PARAMETER_FUZZYNESS,
				"The fuzzyness measure.", Math.nextUp(1.0f), Float.MAX_VALUE, 2.0, false));
		return types;
	}
}
