/*
 * Runs Mahout k-means through BaseClusterer with k, canopy and max-runs parameters all enabled.
 * The base class fills a KMeansRunner with connection, path and clustering settings, and
 * runClusterer only adds the convergence delta before running it. Canopy initialization follows
 * the user's choice rather than being forced.
 */
package com.solrevex.operator.bigdata.clustering;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.bigdata.runner.BaseClustererRunner;
import com.solrevex.operator.bigdata.runner.KMeansRunner;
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

/**
 * Runs K-Means clustering with random initialization (optionally with canopy).
 *
 */
public class KMeans extends BaseClusterer {

	public static final String PARAMETER_CONVERGENCE_DELTA = "convergence_delta";

	/**
	 * All three flags are true, so the base class declares and reads k, max runs and the canopy
	 * switch; enabling canopy hides nothing, but its parameter text says k is then ignored.
	 */
	public KMeans(OperatorDescription description) {
		super(description);
		useCanopyInitializer = true;
		useK = true;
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
	/** instantiates and returns a KMeansRunner */
	protected BaseClustererRunner getRunner() {
		return new KMeansRunner();
	}

	@Override
	protected ClusteringResult runClusterer(BaseClustererRunner clusterRunner)
			throws Exception {
		// This is the only value set beyond the base configuration, so every other runner setting
		// comes from doWork.
		double convergenceDelta = getParameterAsDouble(PARAMETER_CONVERGENCE_DELTA);
				
		KMeansRunner kMeansRunner = (KMeansRunner) clusterRunner;
		kMeansRunner.setConvergenceDelta(convergenceDelta);
		// The cast requires run() to return a ClusteringResult; doWork wraps any failure here as
		// an OperatorException.
		return (ClusteringResult) kMeansRunner.run();
	}

	protected boolean addsClusterAttribute() {
		return getParameterAsBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Placed at position 1 of the base list rather than appended, so it appears near the start
		// of the parameter list.
		types.add(1, new ParameterTypeDouble(PARAMETER_CONVERGENCE_DELTA,
				"The optional convergence delta.", 1, Integer.MAX_VALUE, 0.5, false));
		return types;
	}
}
