/*
 * Reads one example set and the operator parameters, then builds a DRAGSFeatureGroupSelector whose
 * bandwidth comes either from k-nearest-neighbor distances or from a fixed h. If the flat kernel
 * is chosen, it switches the selector to that kernel. It then runs the group selection and
 * delivers four results: the untouched input, the reduced example set, the per-attribute weights
 * and one weight set per dense group. The kernel must be set before performFeatureGroupSelection,
 * because the selector only picks its kernel when that call starts.
 */
package com.solrevex.operator.drags;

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

public class DRAGSOperator extends Operator {

	// Initialize the input port
	protected final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	
	// Initialize the output ports
	protected final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	/**
	 * Receives a copy of the input that keeps only the attributes picked as best, one at most per
	 * dense group, capped by max_features.
	 */
	protected final OutputPort exampleSetBestOutput = getOutputPorts().createPort("example set best");
	protected final OutputPort weightsOutput = getOutputPorts().createPort("weights");
	protected final OutputPort groupWeightsOutput = getOutputPorts().createPort("group weights");

	// Parameters
	public static final String PARAMETER_KERNEL_TYPE = "kernel_type";
	public static final String PARAMETER_KERNEL_FLAT_LAMBDA = "lambda";
	public static final String PARAMETER_USEKNN = "find_h_from_kNN";
	public static final String PARAMETER_K = "k";
	public static final String PARAMETER_H = "h";
	public static final String PARAMETER_MAX_FEATURES = "max_features";
	public static final String PARAMETER_EPSILON = "epsilon";
	public static final String PARAMETER_MAX_ITERATIONS = "max_iterations";
	/**
	 * The array index is the kernel code: the category parameter returns an index, and "gaussian"
	 * sits at 0 = KERNEL_GAUSSIAN while "flat" sits at 1 = KERNEL_FLAT, so reordering these
	 * strings would change which kernel runs.
	 */
	public static final String[] KERNEL_TYPES = new String[] { "gaussian", "flat" };
	
	public DRAGSOperator(OperatorDescription description) {
		super(description);
		
		// Pass-through rule for exampleSetOutput 
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		
		// Generate MetaData rules for outputs
		getTransformer().addRule(new GenerateNewMDRule(exampleSetBestOutput, ExampleSet.class)); 
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
		// The group weights leave as a collection, so the rule declares IOObjectCollection rather
		// than AttributeWeights.
		getTransformer().addRule(new GenerateNewMDRule(groupWeightsOutput, IOObjectCollection.class));
	}

	/*
	 * Performs the core of the operator
	 */
	public void doWork() throws OperatorException {
		
		// Get the example set
		ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData();
		
		// DRAGS: Initialize and perform feature subset selection clustering
		DRAGSFeatureGroupSelector dragsFeatureGroupSelector;
		// All four shared settings are read before branching, so epsilon and max_iterations from
		// the parameters always replace the selector's own defaults.
		boolean useKNN = getParameterAsBoolean(PARAMETER_USEKNN);
		int maxFeatures = getParameterAsInt(PARAMETER_MAX_FEATURES);
		double eps = getParameterAsDouble(PARAMETER_EPSILON);
		int maxIterations = getParameterAsInt(PARAMETER_MAX_ITERATIONS);
		if(useKNN) {
			// Initialize DRAGS core classes: user supplied k for kNN algorithm, max. number of features, epsilon-Mean-Shift, max. iterations
			int k = getParameterAsInt(PARAMETER_K);
			// k is an int, so Java picks the kNN constructor; passing a double here would silently
			// select the fixed-bandwidth overload instead.
			dragsFeatureGroupSelector = new DRAGSFeatureGroupSelector(exampleSet, maxFeatures, eps, maxIterations, k);
		}
		else {
			double h = getParameterAsDouble(PARAMETER_H);
			dragsFeatureGroupSelector = new DRAGSFeatureGroupSelector(exampleSet, maxFeatures, eps, maxIterations, h);
		}
		
		// Check if we are to use flat (uniform) kernel parameter lambda, set it
		if(getParameterAsInt(PARAMETER_KERNEL_TYPE) == DenseGroupFinder.KERNEL_FLAT)
			dragsFeatureGroupSelector.setKernelFlat(getParameterAsDouble(PARAMETER_KERNEL_FLAT_LAMBDA));
		
		// Perform feature group selection
		dragsFeatureGroupSelector.performFeatureGroupSelection();
		
		// Deliver data to outputs
		exampleSetOutput.deliver(exampleSet);
		// This getter and the two below return what performFeatureGroupSelection filled in, so
		// they must follow that call.
		exampleSetBestOutput.deliver(dragsFeatureGroupSelector.getExampleSetBest());
		weightsOutput.deliver(dragsFeatureGroupSelector.getWeights());
		groupWeightsOutput.deliver(dragsFeatureGroupSelector.getGroupWeights());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;
	
		// Parameter Mean-Shift Kernel Type
		types.add(
			new ParameterTypeCategory(PARAMETER_KERNEL_TYPE, 
					"The kernel type for density estimation in mean-shift procedure", 
					KERNEL_TYPES, DenseGroupFinder.KERNEL_FLAT)
				);
		
		// Parameter Kernel FLAT lambda parameter
		type = new ParameterTypeDouble(PARAMETER_KERNEL_FLAT_LAMBDA, 
				"Parameter lambda for the flat kernel", 0.0, Double.POSITIVE_INFINITY, 1.0); 
		// Lambda is shown only while kernel_type equals flat; it is the radius within which the
		// flat kernel gives a point weight 1 and beyond which it gives 0.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNEL_TYPE, KERNEL_TYPES,  false, DenseGroupFinder.KERNEL_FLAT) );
		types.add(type);
		
		// Parameter h=BANDWIDTH or kNN find
		types.add(new ParameterTypeBoolean(PARAMETER_USEKNN, "Indicates if the bandwidth is to be calculated using k-Nearest Neighbors", true));
		type = new ParameterTypeInt(PARAMETER_K, "k Value for calculating bandwidth from k-Nearest Neighbors", 1, Integer.MAX_VALUE, 5);
		// k is shown only when find_h_from_kNN is true; the selector later caps it at the number
		// of attributes.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USEKNN, false, true));
		types.add(type);
		// The lower bound keeps h positive, since the Gaussian kernel divides the squared distance
		// by h squared.
		type = new ParameterTypeDouble(PARAMETER_H, "Bandwidth (window size) for kernel density estimation", 0.00001, Double.POSITIVE_INFINITY, 5.0);
		// h is shown only when find_h_from_kNN is false, the reverse of the condition on k.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USEKNN, false, false));
		types.add(type);

		// Parameter feature (group) subset size
		types.add(new ParameterTypeInt(PARAMETER_MAX_FEATURES, "Maximum number of relevant feature groups to choose", 0, Integer.MAX_VALUE, 10));
		
		// Parameters epsilon and max_iterations
		types.add(new ParameterTypeDouble(PARAMETER_EPSILON, "Covergence epsilon for Mean-Shift procedure", 0, Double.MAX_VALUE, 0.001));
		// Zero is allowed, but the Mean-Shift loop is a do-while, so every attribute still gets
		// one shift step.
		types.add(new ParameterTypeInt(PARAMETER_MAX_ITERATIONS, "Maximum number of iteration for Mean-Shift procedure", 0, Integer.MAX_VALUE, 100));
	
	    return types;
	}
	
}
