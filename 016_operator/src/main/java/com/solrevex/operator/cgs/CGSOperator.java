/*
 * Wraps consensus feature group selection as an operator: it reads one example set, turns the
 * parameters into a configured CGSFeatureGroupSelector, runs it and delivers four results. The
 * selector standardizes every numerical attribute and the label, draws bootstrapped subsamples,
 * finds dense feature groups in each and counts how often two features share a group. It then
 * clusters features by average linkage on one minus that rate, stopping at distance 0.5, and picks
 * the feature most correlated with the label from each group. Its kernel must be set before
 * performFeatureGroupSelection, and the getters are read only after it.
 */
package com.solrevex.operator.cgs;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import java.util.List;

public class CGSOperator extends Operator {

	protected final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);

	/**
	 * The input set is delivered here unchanged; the pass-through rule in the constructor gives it
	 * the input's metadata.
	 */
	protected final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	protected final OutputPort exampleSetBestOutput = getOutputPorts().createPort("example set best");
	protected final OutputPort weightsOutput = getOutputPorts().createPort("weights");
	protected final OutputPort groupWeightsOutput = getOutputPorts().createPort("group weights");

	public static final String PARAMETER_KERNEL_TYPE = "kernel_type";
	public static final String PARAMETER_KERNEL_FLAT_LAMBDA = "lambda";
	public static final String PARAMETER_USEKNN = "find_h_from_kNN";
	public static final String PARAMETER_K = "k";
	public static final String PARAMETER_H = "h";
	public static final String PARAMETER_MAX_FEATURES = "max_features";
	public static final String PARAMETER_EPSILON = "epsilon";
	public static final String PARAMETER_MAX_ITERATIONS = "max_iterations";
	public static final String PARAMETER_NUM_SAMPLINGS = "number_of_subsamplings";
	public static final String PARAMETER_SAMPLE_RATIO = "sample_ratio";

	/**
	 * The index is what matters: 1 means flat, both in the kernel_type check in doWork and in the
	 * selector's kernelType field.
	 */
	public static final String[] KERNEL_TYPES = { "gaussian", "flat" };

	public CGSOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addRule(new GenerateNewMDRule(exampleSetBestOutput, ExampleSet.class));
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
		getTransformer().addRule(new GenerateNewMDRule(groupWeightsOutput, IOObjectCollection.class));
	}

	public void doWork() throws OperatorException {
		ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData();

		boolean useKNN = getParameterAsBoolean(PARAMETER_USEKNN);
		
		int maxFeatures = getParameterAsInt(PARAMETER_MAX_FEATURES);
		double eps = getParameterAsDouble(PARAMETER_EPSILON);
		int maxIterations = getParameterAsInt(PARAMETER_MAX_ITERATIONS);
		int numSamplings = getParameterAsInt(PARAMETER_NUM_SAMPLINGS);
		// The ratio is applied to the full set size and rounded, e.g. 0.9 × 25 = 22.5 rounds to
		// 23. Tiny ratios or sets can round to 0, e.g. 0.01 × 20, so the result is raised to 1;
		// this count also sets the column count of each subsample's matrix.
		int sampleSize = (int) Math.round(getParameterAsDouble(PARAMETER_SAMPLE_RATIO) * exampleSet.size());
		if(sampleSize < 1) {
			sampleSize = 1;
		}

		CGSFeatureGroupSelector cgsFeatureGroupSelector;
		
		// The int k and the double h pick different constructor overloads, which set
		// findBandwidthFromKNN to true or false.
		if(useKNN) {
			int k = getParameterAsInt(PARAMETER_K);
			cgsFeatureGroupSelector = new CGSFeatureGroupSelector(exampleSet, numSamplings, sampleSize, maxFeatures, eps, maxIterations, k);
		} else {
			double h = getParameterAsDouble(PARAMETER_H);
			cgsFeatureGroupSelector = new CGSFeatureGroupSelector(exampleSet, numSamplings, sampleSize, maxFeatures, eps, maxIterations, h);
		}
		
		// This must precede performFeatureGroupSelection, which reads kernelType; without it the
		// selector keeps the gaussian default set in its constructor.
		if (getParameterAsInt(PARAMETER_KERNEL_TYPE) == 1) {
			cgsFeatureGroupSelector.setKernelFlat(getParameterAsDouble(PARAMETER_KERNEL_FLAT_LAMBDA));
		}

		// Fills exampleSetBest and groupWeights and writes the per-feature weights, so the getters
		// below depend on this call; getExampleSetBest returns null before it.
		cgsFeatureGroupSelector.performFeatureGroupSelection();

		exampleSetOutput.deliver(exampleSet);
		exampleSetBestOutput.deliver(cgsFeatureGroupSelector.getExampleSetBest());
		weightsOutput.deliver(cgsFeatureGroupSelector.getWeights());
		groupWeightsOutput.deliver(cgsFeatureGroupSelector.getGroupWeights());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Default index 1 makes the flat kernel the default.
		types.add(new ParameterTypeCategory(PARAMETER_KERNEL_TYPE,
				"The kernel type for density estimation in mean-shift procedure", KERNEL_TYPES, 1));

		ParameterType type = new ParameterTypeDouble(PARAMETER_KERNEL_FLAT_LAMBDA,
				"Parameter lambda for the flat kernel", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
		// lambda is only shown while the flat kernel is chosen.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNEL_TYPE, KERNEL_TYPES, false, 1));

		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_USEKNN, "Indicates if the bandwidth is to be calculated using k-Nearest Neighbors",  true));
		
		type = new ParameterTypeInt(PARAMETER_K, "k Value for calculating bandwidth from k-Nearest Neighbors", 1, Integer.MAX_VALUE, 5);
		// k and h are mutually exclusive in the UI: k shows when find_h_from_kNN is true, h when
		// it is false.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USEKNN, false, true));
			
		types.add(type);

		
		type = new ParameterTypeDouble(PARAMETER_H, "Bandwidth (window size) for kernel density estimation", 0.00001d, Double.POSITIVE_INFINITY, 5.0d);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USEKNN, false, false));

		types.add(type);
		
		// A value of 0 marks no feature as best, so the best example set loses every attribute and
		// all weights stay 0.
		types.add(new ParameterTypeInt(PARAMETER_MAX_FEATURES, "Maximum number of relevant feature groups to choose", 0, Integer.MAX_VALUE, 10));
		types.add(new ParameterTypeDouble(PARAMETER_EPSILON, "Covergence epsilon for Mean-Shift procedure", 0d, Double.MAX_VALUE, 0.001));
		types.add(new ParameterTypeInt(PARAMETER_MAX_ITERATIONS, "Maximum number of iteration for Mean-Shift procedure", 0, Integer.MAX_VALUE, 100));
		
		types.add(new ParameterTypeInt(PARAMETER_NUM_SAMPLINGS, "Number of bootstrapped example sets", 1, Integer.MAX_VALUE, 10));
		types.add(new ParameterTypeDouble(PARAMETER_SAMPLE_RATIO, "This ratio determines the size of each of the bootstrapped example set", 0.0, 1.0, 0.90));
		
		return types;
	}
}
