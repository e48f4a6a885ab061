/*
 * Selects attributes of an example set using a kernel over the data and a kernel over the labels.
 * doWork reads the input set and builds the data (x) kernel and the label (y) kernel from category
 * parameters. For the data kernel only, it collects one list of candidate values per kernel
 * parameter: a grid when that parameter's optimize flag is set, otherwise the single configured
 * value. It passes everything to BAHSICFeatureSelector and calls setParametersToOptimize,
 * unbiasedBAHSIC, computeExampleSetBest and computeWeights in that order, then fills three output
 * ports. getParameterTypes declares the keys doWork reads, and arrayStringToVectorDouble turns
 * grid strings into numbers.
 */
package com.solrevex.operator.bahsic;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelAnova;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelDot;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelEpanechnikov;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelGaussianCombination;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelMultiquadric;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelNeural;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelPolynomial;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelRadial;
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
import com.solrevex.parameter.value.ParameterValueGrid;
import com.solrevex.parameter.value.ParameterValues;

import java.util.List;
import java.util.Vector;

/**
 * All processing happens in doWork. The fields are port handles and parameter keys. The int
 * KERNEL_* constants also serve as indices into KERNEL_TYPES, because category parameters come
 * back as positions in that array.
 */
public class BAHSICOperator extends Operator {

	/**
	 * doWork reads this port once with getData and casts the result to ExampleSet, so the port is
	 * created with ExampleSet as its expected class.
	 */
	protected final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	/**
	 * Receives the same ExampleSet object that was read from the input port. The constructor's
	 * pass-through rule makes its metadata mirror the input's.
	 */
	protected final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	/**
	 * Receives the set returned by computeExampleSetBest after the selection has run. Its metadata
	 * is generated as a fresh ExampleSet rather than copied from the input.
	 */
	protected final OutputPort exampleSetBestOutput = getOutputPorts().createPort("example set best");
	/**
	 * Receives the AttributeWeights returned by computeWeights, again only after unbiasedBAHSIC
	 * has run.
	 */
	protected final OutputPort weightsOutput = getOutputPorts().createPort("weights");
	
	/**
	 * Category key. getParameterAsInt returns the chosen position in KERNEL_TYPES, which doWork
	 * matches against the KERNEL_* constants. Dot and any unmatched index both end in KernelDot.
	 */
	public static final String PARAMETER_KERNELX_TYPE = "kernelx_type";
	
	/**
	 * Read by the radial and anova branches, both for the kernel's initial setting and for the
	 * single-value list when gamma is not optimized.
	 */
	public static final String PARAMETER_KERNELX_GAMMA = "kernelx_gamma";
	
	/**
	 * Read by the epanechnikov, gaussian_combination and multiquadric branches. It is the first
	 * parameter list for each of those kernels.
	 */
	public static final String PARAMETER_KERNELX_SIGMA1 = "kernelx_sigma1";
	
	public static final String PARAMETER_KERNELX_SIGMA2 = "kernelx_sigma2";
	
	public static final String PARAMETER_KERNELX_SIGMA3 = "kernelx_sigma3";
	
	public static final String PARAMETER_KERNELX_SHIFT = "kernelx_shift";
	
	/**
	 * Shared by the polynomial, anova and epanechnikov branches. For anova and epanechnikov it is
	 * the second list; for polynomial it is the only one.
	 */
	public static final String PARAMETER_KERNELX_DEGREE = "kernelx_degree";
	
	/**
	 * Together with the b key, read only by the neural branch, which sets both through a single
	 * setParameters call.
	 */
	public static final String PARAMETER_KERNELX_A = "kernelx_a";
	
	public static final String PARAMETER_KERNELX_B = "kernelx_b";

	public static final String PARAMETER_KERNELX_CACHE = "kernelx_cache";

	/**
	 * Uses the same index scheme as the data kernel type. The label kernel only gets its fixed
	 * values set; no candidate lists are ever built for it.
	 */
	public static final String PARAMETER_KERNELY_TYPE = "kernely_type";
	
	public static final String PARAMETER_KERNELY_GAMMA = "kernely_gamma";
	
	public static final String PARAMETER_KERNELY_SIGMA1 = "kernely_sigma1";
	
	public static final String PARAMETER_KERNELY_SIGMA2 = "kernely_sigma2";
	
	public static final String PARAMETER_KERNELY_SIGMA3 = "kernely_sigma3";
	
	public static final String PARAMETER_KERNELY_SHIFT = "kernely_shift";
	
	public static final String PARAMETER_KERNELY_DEGREE = "kernely_degree";
	
	public static final String PARAMETER_KERNELY_A = "kernely_a";
	
	public static final String PARAMETER_KERNELY_B = "kernely_b";

	public static final String PARAMETER_KERNELY_CACHE = "kernely_cache";
	
	/**
	 * Integer passed unchanged to the selector's constructor. Declared with range 0 to
	 * Integer.MAX_VALUE and default 25.
	 */
	public static final String PARAMETER_DESIRED_FEATURES = "desired_features";
	
	/**
	 * Double passed unchanged to the selector. Declared with range 0.0 to 1.0 and default 0.1.
	 */
	public static final String PARAMETER_FRACTION_ELIMINATED = "fraction_eliminated";
	
	/**
	 * These optimization keys carry no kernelx prefix, yet only the data kernel reads them. Each
	 * parameter (gamma, sigma1, sigma2, sigma3, shift, degree, a, b) has five keys: flag, min,
	 * max, step and scale. Together they feed one ParameterValueGrid in doWork.
	 */
	public static final String PARAMETER_KERNELX_GAMMA_OPTIMIZE = "optimize_gamma";
		
	/**
	 * Min and max are read back as strings and handed to ParameterValueGrid together with the
	 * ParameterType of the base parameter (here gamma).
	 */
	public static final String PARAMETER_KERNELX_GAMMA_MIN = "min_gamma";

	public static final String PARAMETER_KERNELX_GAMMA_MAX = "max_gamma";

	/**
	 * Integer step count, declared as 0 to Integer.MAX_VALUE with default 5. Like min and max,
	 * doWork passes it to the grid as a string.
	 */
	public static final String PARAMETER_KERNELX_GAMMA_STEP = "step_gamma";

	/**
	 * Category index into SCALE_TYPES, read with getParameterAsInt. The default 0 selects
	 * "linear".
	 */
	public static final String PARAMETER_KERNELX_GAMMA_SCALE = "scale_gamma";

	public static final String PARAMETER_KERNELX_SIGMA1_OPTIMIZE = "optimize_sigma1";
		
	public static final String PARAMETER_KERNELX_SIGMA1_MIN = "min_sigma1";

	public static final String PARAMETER_KERNELX_SIGMA1_MAX = "max_sigma1";

	public static final String PARAMETER_KERNELX_SIGMA1_STEP = "step_sigma1";

	public static final String PARAMETER_KERNELX_SIGMA1_SCALE = "scale_sigma1";

	public static final String PARAMETER_KERNELX_SIGMA2_OPTIMIZE = "optimize_sigma2";
		
	public static final String PARAMETER_KERNELX_SIGMA2_MIN = "min_sigma2";

	public static final String PARAMETER_KERNELX_SIGMA2_MAX = "max_sigma2";

	public static final String PARAMETER_KERNELX_SIGMA2_STEP = "step_sigma2";

	public static final String PARAMETER_KERNELX_SIGMA2_SCALE = "scale_sigma2";

	public static final String PARAMETER_KERNELX_SIGMA3_OPTIMIZE = "optimize_sigma3";
		
	public static final String PARAMETER_KERNELX_SIGMA3_MIN = "min_sigma3";

	public static final String PARAMETER_KERNELX_SIGMA3_MAX = "max_sigma3";

	public static final String PARAMETER_KERNELX_SIGMA3_STEP = "step_sigma3";

	public static final String PARAMETER_KERNELX_SIGMA3_SCALE = "scale_sigma3";

	public static final String PARAMETER_KERNELX_SHIFT_OPTIMIZE = "optimize_shift";
		
	public static final String PARAMETER_KERNELX_SHIFT_MIN = "min_shift";

	public static final String PARAMETER_KERNELX_SHIFT_MAX = "max_shift";

	public static final String PARAMETER_KERNELX_SHIFT_STEP = "step_shift";

	public static final String PARAMETER_KERNELX_SHIFT_SCALE = "scale_shift";

	public static final String PARAMETER_KERNELX_DEGREE_OPTIMIZE = "optimize_degree";
		
	public static final String PARAMETER_KERNELX_DEGREE_MIN = "min_degree";

	public static final String PARAMETER_KERNELX_DEGREE_MAX = "max_degree";

	public static final String PARAMETER_KERNELX_DEGREE_STEP = "step_degree";

	public static final String PARAMETER_KERNELX_DEGREE_SCALE = "scale_degree";
	
	public static final String PARAMETER_KERNELX_A_OPTIMIZE = "optimize_a";
	
	public static final String PARAMETER_KERNELX_A_MIN = "min_a";

	public static final String PARAMETER_KERNELX_A_MAX = "max_a";

	public static final String PARAMETER_KERNELX_A_STEP = "step_a";

	public static final String PARAMETER_KERNELX_A_SCALE = "scale_a";

	public static final String PARAMETER_KERNELX_B_OPTIMIZE = "optimize_b";
	
	public static final String PARAMETER_KERNELX_B_MIN = "min_b";

	public static final String PARAMETER_KERNELX_B_MAX = "max_b";

	public static final String PARAMETER_KERNELX_B_STEP = "step_b";

	public static final String PARAMETER_KERNELX_B_SCALE = "scale_b";

	
	/** Kernel types for the feature selection. */
	public static final String KERNEL_TYPES[] = { 
	    "dot",
		"radial",
	    "polynomial",
	    "neural",
	    "anova",
	    "epachnenikov",
	    "gaussian_combination",
	    "multiquadric" };
	
	/**
	 * Entry i equals the number of candidate lists doWork adds for data kernel index i. For
	 * example, gaussian_combination at index 6 gets 3 lists (sigma1, sigma2, sigma3), while dot at
	 * index 0 gets none, so the outer vector stays empty.
	 */
	public static final Integer PARAMETER_COUNT[] = {0,1,1,2,2,2,3,2};
	
	/** Scale types for the grid search of kernel parameters. */
	public static final String SCALE_TYPES[] = { 
	    "linear",
	    "quadratic",
	    "logarithmic",
	    "logarithmic (legacy)" };


	// kernel numbers
	public static final int KERNEL_DOT = 0;
	/**
	 * Each value must equal the position of the matching name in KERNEL_TYPES; for example,
	 * "radial" sits at index 1. Reordering the array without renumbering these would send a
	 * selection to the wrong switch case.
	 */
	public static final int KERNEL_RADIAL = 1;
	public static final int KERNEL_POLYNOMIAL = 2;
	public static final int KERNEL_NEURAL = 3;
	public static final int KERNEL_ANOVA = 4;
	public static final int KERNEL_EPANECHNIKOV = 5;
	public static final int KERNEL_GAUSSIAN_COMBINATION = 6;
	public static final int KERNEL_MULTIQUADRIC = 7;
	
	/**
	 * Registers metadata rules so downstream operators can see output types before doWork runs.
	 * The first output copies the input's metadata; the other two announce new ExampleSet and
	 * AttributeWeights objects.
	 */
	public BAHSICOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addRule(new GenerateNewMDRule(exampleSetBestOutput, ExampleSet.class));
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
	}
	
	/**
	 * Builds both kernels, gathers the candidate lists, runs the selection, then delivers three
	 * results. The selector is created per call, so no state carries over between runs.
	 */
	public void doWork() throws OperatorException {
		// The cast relies on the port having been created for ExampleSet.
		ExampleSet exampleSet = (ExampleSet)exampleSetInput.getData();
		// Outer vector holds one inner list per parameter of the chosen data kernel, in a fixed
		// order per kernel type. The selector can only tell the lists apart by position.
		Vector<Vector<Double>> parameterValuesOptimization = new Vector<Vector<Double>>();
		// Set to true as soon as any optimize flag read in the chosen branch is true. It stays
		// false for dot and whenever every flag is off.
		boolean optimize = false;
		
		Kernel kernelX, kernelY;
		
		int kernelXType = getParameterAsInt(PARAMETER_KERNELX_TYPE);
		
		// Each case first gives the kernel its configured values directly. It then adds one list
		// per parameter, so the kernel is usable even when no grid is requested.
		switch (kernelXType) {
			
			case KERNEL_RADIAL:
				kernelX = new KernelRadial();
				((KernelRadial)kernelX).setGamma(getParameterAsDouble(PARAMETER_KERNELX_GAMMA));
				// The flag is read only inside branches whose kernel uses gamma. A true flag left
				// over from another kernel type therefore has no effect.
				if(getParameterAsBoolean(PARAMETER_KERNELX_GAMMA_OPTIMIZE)) {
					optimize = true;
					// The grid is built from gamma's own ParameterType plus the min, max and step
					// strings and the scale index. How many values it yields is decided inside
					// ParameterValueGrid.
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_GAMMA),
							getParameterAsString(PARAMETER_KERNELX_GAMMA_MIN), getParameterAsString(PARAMETER_KERNELX_GAMMA_MAX), 
							getParameterAsString(PARAMETER_KERNELX_GAMMA_STEP), getParameterAsInt(PARAMETER_KERNELX_GAMMA_SCALE));
					// getValuesArray returns strings, so they are parsed here. A value that does
					// not parse as a double would throw a NumberFormatException at this point.
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					// A one-element list keeps the number and order of lists the same whether or
					// not the parameter is optimized. For example, radial with gamma 1.0 and no
					// optimization gives [[1.0]].
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_GAMMA));
					parameterValuesOptimization.add(parameterValues);					
				}
			    break;
			
			// Polynomial contributes exactly one list, for degree.
			case KERNEL_POLYNOMIAL:
				kernelX = new KernelPolynomial();
				((KernelPolynomial)kernelX).setDegree(getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
				if(getParameterAsBoolean(PARAMETER_KERNELX_DEGREE_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_DEGREE),
							getParameterAsString(PARAMETER_KERNELX_DEGREE_MIN), getParameterAsString(PARAMETER_KERNELX_DEGREE_MAX), 
							getParameterAsString(PARAMETER_KERNELX_DEGREE_STEP), getParameterAsInt(PARAMETER_KERNELX_DEGREE_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
					parameterValuesOptimization.add(parameterValues);					
				}
			    break;
			
			// Neural contributes two lists, a first and b second. Each flag is checked on its own,
			// so either one can be a grid while the other stays a single value.
			case KERNEL_NEURAL:
				kernelX = new KernelNeural();
				((KernelNeural)kernelX).setParameters(getParameterAsDouble(PARAMETER_KERNELX_A), getParameterAsDouble(PARAMETER_KERNELX_B));
				
				if(getParameterAsBoolean(PARAMETER_KERNELX_A_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_A),
							getParameterAsString(PARAMETER_KERNELX_A_MIN), getParameterAsString(PARAMETER_KERNELX_A_MAX), 
							getParameterAsString(PARAMETER_KERNELX_A_STEP), getParameterAsInt(PARAMETER_KERNELX_A_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_A));
					parameterValuesOptimization.add(parameterValues);					
				}				

				// Checked independently of a's flag. With only b optimized, the result is [[a],
				// grid of b] and optimize becomes true.
				if(getParameterAsBoolean(PARAMETER_KERNELX_B_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_B),
							getParameterAsString(PARAMETER_KERNELX_B_MIN), getParameterAsString(PARAMETER_KERNELX_B_MAX), 
							getParameterAsString(PARAMETER_KERNELX_B_STEP), getParameterAsInt(PARAMETER_KERNELX_B_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_B));
					parameterValuesOptimization.add(parameterValues);					
				}								
			    break;
			
			// Anova contributes gamma then degree, in the same order as its setParameters
			// arguments.
			case KERNEL_ANOVA:
				kernelX = new KernelAnova();
				((KernelAnova)kernelX).setParameters(getParameterAsDouble(PARAMETER_KERNELX_GAMMA), getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
				if(getParameterAsBoolean(PARAMETER_KERNELX_GAMMA_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_GAMMA),
							getParameterAsString(PARAMETER_KERNELX_GAMMA_MIN), getParameterAsString(PARAMETER_KERNELX_GAMMA_MAX), 
							getParameterAsString(PARAMETER_KERNELX_GAMMA_STEP), getParameterAsInt(PARAMETER_KERNELX_GAMMA_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_GAMMA));
					parameterValuesOptimization.add(parameterValues);					
				}				

				if(getParameterAsBoolean(PARAMETER_KERNELX_DEGREE_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_DEGREE),
							getParameterAsString(PARAMETER_KERNELX_DEGREE_MIN), getParameterAsString(PARAMETER_KERNELX_DEGREE_MAX), 
							getParameterAsString(PARAMETER_KERNELX_DEGREE_STEP), getParameterAsInt(PARAMETER_KERNELX_DEGREE_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
					parameterValuesOptimization.add(parameterValues);					
				}								
			    break;			    
				
			// Epanechnikov contributes sigma1 then degree. Its degree key is the same one the
			// polynomial and anova branches use.
			case KERNEL_EPANECHNIKOV:
				kernelX = new KernelEpanechnikov();
				((KernelEpanechnikov)kernelX).setParameters(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1), getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
				if(getParameterAsBoolean(PARAMETER_KERNELX_SIGMA1_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SIGMA1),
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_MIN), getParameterAsString(PARAMETER_KERNELX_SIGMA1_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_STEP), getParameterAsInt(PARAMETER_KERNELX_SIGMA1_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1));
					parameterValuesOptimization.add(parameterValues);					
				}				

				if(getParameterAsBoolean(PARAMETER_KERNELX_DEGREE_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_DEGREE),
							getParameterAsString(PARAMETER_KERNELX_DEGREE_MIN), getParameterAsString(PARAMETER_KERNELX_DEGREE_MAX), 
							getParameterAsString(PARAMETER_KERNELX_DEGREE_STEP), getParameterAsInt(PARAMETER_KERNELX_DEGREE_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_DEGREE));
					parameterValuesOptimization.add(parameterValues);					
				}								
			    break;			    

			// The only branch that adds three lists: sigma1, sigma2, sigma3. Three single values
			// still count, so a call with no flags set gives [[s1],[s2],[s3]].
			case KERNEL_GAUSSIAN_COMBINATION:
				kernelX = new KernelGaussianCombination();
				((KernelGaussianCombination)kernelX).setParameters(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1), getParameterAsDouble(PARAMETER_KERNELX_SIGMA2),
						getParameterAsDouble(PARAMETER_KERNELX_SIGMA3));
				if(getParameterAsBoolean(PARAMETER_KERNELX_SIGMA1_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SIGMA1),
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_MIN), getParameterAsString(PARAMETER_KERNELX_SIGMA1_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_STEP), getParameterAsInt(PARAMETER_KERNELX_SIGMA1_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1));
					parameterValuesOptimization.add(parameterValues);					
				}				

				if(getParameterAsBoolean(PARAMETER_KERNELX_SIGMA2_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SIGMA2),
							getParameterAsString(PARAMETER_KERNELX_SIGMA2_MIN), getParameterAsString(PARAMETER_KERNELX_SIGMA2_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SIGMA2_STEP), getParameterAsInt(PARAMETER_KERNELX_SIGMA2_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SIGMA2));
					parameterValuesOptimization.add(parameterValues);					
				}
				if(getParameterAsBoolean(PARAMETER_KERNELX_SIGMA3_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SIGMA3),
							getParameterAsString(PARAMETER_KERNELX_SIGMA3_MIN), getParameterAsString(PARAMETER_KERNELX_SIGMA3_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SIGMA3_STEP), getParameterAsInt(PARAMETER_KERNELX_SIGMA3_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SIGMA3));
					parameterValuesOptimization.add(parameterValues);					
				}
			    break;			    			    

			// Multiquadric contributes sigma1 then shift.
			case KERNEL_MULTIQUADRIC:
				kernelX = new KernelMultiquadric();
				((KernelMultiquadric)kernelX).setParameters(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1), getParameterAsDouble(PARAMETER_KERNELX_SHIFT));
				if(getParameterAsBoolean(PARAMETER_KERNELX_SIGMA1_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SIGMA1),
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_MIN), getParameterAsString(PARAMETER_KERNELX_SIGMA1_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SIGMA1_STEP), getParameterAsInt(PARAMETER_KERNELX_SIGMA1_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SIGMA1));
					parameterValuesOptimization.add(parameterValues);					
				}				

				if(getParameterAsBoolean(PARAMETER_KERNELX_SHIFT_OPTIMIZE)) {
					optimize = true;
					ParameterValues parameterValues = new ParameterValueGrid(this, getParameterType(PARAMETER_KERNELX_SHIFT),
							getParameterAsString(PARAMETER_KERNELX_SHIFT_MIN), getParameterAsString(PARAMETER_KERNELX_SHIFT_MAX), 
							getParameterAsString(PARAMETER_KERNELX_SHIFT_STEP), getParameterAsInt(PARAMETER_KERNELX_SHIFT_SCALE));
					parameterValuesOptimization.add(arrayStringToVectorDouble(parameterValues.getValuesArray()));
				}
				else {
					Vector<Double> parameterValues = new Vector<Double>();
					parameterValues.add(getParameterAsDouble(PARAMETER_KERNELX_SHIFT));
					parameterValuesOptimization.add(parameterValues);					
				}
			    break;			    

		    // Dot reads no parameters and adds no lists. The default label also routes any index
		    // not matched above here, so kernelX is always assigned before use.
		    case KERNEL_DOT: default:
		    	kernelX = new KernelDot();
		    	break;			
		}
 
		
		// Label kernel index, using the same KERNEL_* numbering as the data kernel.
		int kernelYType = getParameterAsInt(PARAMETER_KERNELY_TYPE);
		
		// Mirrors the data-kernel switch but only sets fixed values. No optimize flags are read
		// and nothing is added to parameterValuesOptimization.
		switch (kernelYType) {
			
			case KERNEL_RADIAL:
				kernelY = new KernelRadial();
				((KernelRadial)kernelY).setGamma(getParameterAsDouble(PARAMETER_KERNELY_GAMMA));
			    break;			
			
			case KERNEL_POLYNOMIAL:
				kernelY = new KernelPolynomial();
				((KernelPolynomial)kernelY).setDegree(getParameterAsDouble(PARAMETER_KERNELY_DEGREE));
			    break;			
			
			case KERNEL_NEURAL:
				kernelY = new KernelNeural();
				((KernelNeural)kernelY).setParameters(getParameterAsDouble(PARAMETER_KERNELY_A), getParameterAsDouble(PARAMETER_KERNELY_B));
			    break;			
			
			case KERNEL_ANOVA:
				kernelY = new KernelAnova();
				((KernelAnova)kernelY).setParameters(getParameterAsDouble(PARAMETER_KERNELY_GAMMA), getParameterAsDouble(PARAMETER_KERNELY_DEGREE));
			    break;			    
				
			case KERNEL_EPANECHNIKOV:
				kernelY = new KernelEpanechnikov();
				((KernelEpanechnikov)kernelY).setParameters(getParameterAsDouble(PARAMETER_KERNELY_SIGMA1), getParameterAsDouble(PARAMETER_KERNELY_DEGREE));
			    break;			    

			case KERNEL_GAUSSIAN_COMBINATION:
				kernelY = new KernelGaussianCombination();
				((KernelGaussianCombination)kernelY).setParameters(getParameterAsDouble(PARAMETER_KERNELY_SIGMA1), getParameterAsDouble(PARAMETER_KERNELY_SIGMA2), 
						getParameterAsDouble(PARAMETER_KERNELY_SIGMA3));
			    break;			    			    

			case KERNEL_MULTIQUADRIC:
				kernelY = new KernelMultiquadric();
				((KernelMultiquadric)kernelY).setParameters(getParameterAsDouble(PARAMETER_KERNELY_SIGMA1), getParameterAsDouble(PARAMETER_KERNELY_SHIFT));
			    break;			    

		    // As with the data kernel, any unmatched index falls back to KernelDot, so kernelY is
		    // definitely assigned.
		    case KERNEL_DOT: default:
		    	kernelY = new KernelDot();
		    	break;			
		}
		
		
		
		int desiredFeatures = getParameterAsInt(PARAMETER_DESIRED_FEATURES);
		double fractionEliminated = getParameterAsDouble(PARAMETER_FRACTION_ELIMINATED);
		
		
		BAHSICFeatureSelector bahsicFeatureSelector;
		
		// Both type indices are passed alongside the kernel objects. This lets the selector know
		// which parameters the candidate lists belong to, without inspecting the kernel classes.
		bahsicFeatureSelector = new BAHSICFeatureSelector(exampleSet, kernelX, kernelXType, kernelY, kernelYType,
				desiredFeatures, fractionEliminated);
		
		// Must come before unbiasedBAHSIC, which runs with whatever lists and flag were set here.
		// With optimize false, every list holds a single value.
		bahsicFeatureSelector.setParametersToOptimize(parameterValuesOptimization, optimize);
		
		// Runs the selection. The two compute calls below read its outcome, so they must follow
		// it.
		bahsicFeatureSelector.unbiasedBAHSIC();
		
		// The input set object is forwarded as-is on the first port, regardless of the selection
		// result.
		exampleSetOutput.deliver(exampleSet);
		// Built from the selector's state after unbiasedBAHSIC.
		exampleSetBestOutput.deliver(bahsicFeatureSelector.computeExampleSetBest());
		// Also derived after the run; delivered last.
		weightsOutput.deliver(bahsicFeatureSelector.computeWeights());
	}	
		
	/**
	 * Declares every key doWork reads, except that the two cache keys are neither declared nor
	 * read. setExpert(false) is set on each declared kernel type.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from the superclass list so inherited parameters stay in place, and appends to
		// it.
		List<ParameterType> types = super.getParameterTypes();
	    
	    ParameterType type = null;

		// Types and parameters for x kernel
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_TYPE, "The kernel type for the data", KERNEL_TYPES, KERNEL_DOT);
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_GAMMA, "The kernel(data) parameter gamma.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    // The index list in each EqualTypeCondition names the kernel types whose doWork branch
	    // reads this key. If a branch is changed, the list here must change with it.
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_RADIAL, KERNEL_ANOVA));
	    type.setExpert(false);
	    types.add(type);

	    // The flag is tied to the same kernel types as gamma itself. Its min, max, step and scale
	    // keys depend only on this flag.
	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_GAMMA_OPTIMIZE, "Indicates if optimization over parameter gamma is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_RADIAL, KERNEL_ANOVA));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Lower bound is 0.0 with default 1.0. Min and max share that default, so a grid left at
	    // defaults spans a single point.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_GAMMA_MIN, "The minimum value for optimization of the kernel(data) parameter gamma.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_GAMMA_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_GAMMA_MAX, "The maximum value for optimization of the kernel(data) parameter gamma.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_GAMMA_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    // Step count allows 0. What a step of 0 produces is up to ParameterValueGrid.
	    type = new ParameterTypeInt(PARAMETER_KERNELX_GAMMA_STEP, "Number of steps for optimization of the kernel(data) parameter gamma.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_GAMMA_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // The default index 0 picks "linear" from SCALE_TYPES.
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_GAMMA_SCALE, "Grid scheme for optimization of the kernel(data) parameter gamma.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_GAMMA_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Tied to epanechnikov, gaussian_combination and multiquadric, which are the three
	    // branches that read sigma1.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA1, "The kernel(data) parameter sigma1.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_EPANECHNIKOV, KERNEL_GAUSSIAN_COMBINATION, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_SIGMA1_OPTIMIZE, "Indicates if optimization over parameter sigma1 is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_EPANECHNIKOV, KERNEL_GAUSSIAN_COMBINATION, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA1_MIN, "The minimum value for optimization of the kernel(data) parameter sigma1.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA1_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA1_MAX, "The maximum value for optimization of the kernel(data) parameter sigma1.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA1_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_SIGMA1_STEP, "Number of steps for optimization of the kernel(data) parameter sigma1.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA1_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_SIGMA1_SCALE, "Grid scheme for optimization of the kernel(data) parameter sigma1.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA1_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Default 0.0, unlike sigma1's 1.0 and sigma3's 2.0. Its min and max default to 0.0 as
	    // well.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA2, "The kernel(data) parameter sigma2.", 0.0d, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_SIGMA2_OPTIMIZE, "Indicates if optimization over parameter sigma2 is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA2_MIN, "The minimum value for optimization of the kernel(data) parameter sigma2.", 0.0d, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA2_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA2_MAX, "The maximum value for optimization of the kernel(data) parameter sigma2.", 0.0d, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA2_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_SIGMA2_STEP, "Number of steps for optimization of the kernel(data) parameter sigma2.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA2_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_SIGMA2_SCALE, "Grid scheme for optimization of the kernel(data) parameter sigma2.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA2_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Only gaussian_combination reads sigma3, so its condition lists that single index.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA3, "The kernel(data) parameter sigma3.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_SIGMA3_OPTIMIZE, "Indicates if optimization over parameter sigma3 is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA3_MIN, "The minimum value for optimization of the kernel(data) parameter sigma3.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA3_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SIGMA3_MAX, "The maximum value for optimization of the kernel(data) parameter sigma3.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA3_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_SIGMA3_STEP, "Number of steps for optimization of the kernel(data) parameter sigma3.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA3_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_SIGMA3_SCALE, "Grid scheme for optimization of the kernel(data) parameter sigma3.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SIGMA3_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Only multiquadric reads shift, as its second argument and second list.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SHIFT, "The kernel(data) parameter shift.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_SHIFT_OPTIMIZE, "Indicates if optimization over parameter shift is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SHIFT_MIN, "The minimum value for optimization of the kernel(data) parameter shift.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SHIFT_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_SHIFT_MAX, "The maximum value for optimization of the kernel(data) parameter shift.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SHIFT_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_SHIFT_STEP, "Number of steps for optimization of the kernel(data) parameter shift.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SHIFT_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_SHIFT_SCALE, "Grid scheme for optimization of the kernel(data) parameter shift.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_SHIFT_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Degree is a double here even though polynomial degrees are usually whole numbers, since
	    // doWork reads it with getParameterAsDouble. Default is 2.0.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_DEGREE, "The kernel(data) parameter degree.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_POLYNOMIAL, KERNEL_ANOVA, KERNEL_EPANECHNIKOV));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_DEGREE_OPTIMIZE, "Indicates if optimization over parameter degree is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_POLYNOMIAL, KERNEL_ANOVA, KERNEL_EPANECHNIKOV));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_DEGREE_MIN, "The minimum value for optimization of the kernel(data) parameter degree.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_DEGREE_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_DEGREE_MAX, "The maximum value for optimization of the kernel(data) parameter degree.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_DEGREE_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_DEGREE_STEP, "Number of steps for optimization of the kernel(data) parameter degree.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_DEGREE_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_DEGREE_SCALE, "Grid scheme for optimization of the kernel(data) parameter degree.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_DEGREE_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // a and b, and their grid bounds, are the only kernel parameters allowed to be negative;
	    // all others have a lower bound of 0.0.
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_A, "The kernel(data) parameter a.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_A_OPTIMIZE, "Indicates if optimization over parameter a is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_A_MIN, "The minimum value for optimization of the kernel(data) parameter a.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_A_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_A_MAX, "The maximum value for optimization of the kernel(data) parameter a.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_A_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_A_STEP, "Number of steps for optimization of the kernel(data) parameter a.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_A_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_A_SCALE, "Grid scheme for optimization of the kernel(data) parameter a.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_A_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_B, "The kernel(data) parameter b.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeBoolean(PARAMETER_KERNELX_B_OPTIMIZE, "Indicates if optimization over parameter b is required for the kernel(data)", false);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELX_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELX_B_MIN, "The minimum value for optimization of the kernel(data) parameter b.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_B_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELX_B_MAX, "The maximum value for optimization of the kernel(data) parameter b.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_B_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeInt(PARAMETER_KERNELX_B_STEP, "Number of steps for optimization of the kernel(data) parameter b.", 0, Integer.MAX_VALUE, 5);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_B_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeCategory(PARAMETER_KERNELX_B_SCALE, "Grid scheme for optimization of the kernel(data) parameter b.", SCALE_TYPES, 0);
	    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KERNELX_B_OPTIMIZE, false, true));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Declared after all data-kernel keys. Its dependent parameters below have no optimize,
	    // min, max, step or scale companions.
	    type = new ParameterTypeCategory(PARAMETER_KERNELY_TYPE, "The kernel type for the labels", KERNEL_TYPES, KERNEL_DOT);
	    type.setExpert(false);
	    types.add(type);
	    
	    // Shares gamma's bounds and default with the data kernel but uses a separate key, so the
	    // two kernels can differ.
	    type = new ParameterTypeDouble(PARAMETER_KERNELY_GAMMA, "The kernel(labels) parameter gamma.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_RADIAL, KERNEL_ANOVA));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELY_SIGMA1, "The kernel(labels) parameter sigma1.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_EPANECHNIKOV, KERNEL_GAUSSIAN_COMBINATION, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELY_SIGMA2, "The kernel(labels) parameter sigma2.", 0.0d, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELY_SIGMA3, "The kernel(labels) parameter sigma3.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_GAUSSIAN_COMBINATION));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELY_SHIFT, "The kernel(labels) parameter shift.", 0.0d, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_MULTIQUADRIC));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELY_DEGREE, "The kernel(labels) parameter degree.", 0.0d, Double.POSITIVE_INFINITY, 2.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_POLYNOMIAL, KERNEL_ANOVA, KERNEL_EPANECHNIKOV));
	    type.setExpert(false);
	    types.add(type);
	    
	    type = new ParameterTypeDouble(PARAMETER_KERNELY_A, "The kernel(labels) parameter a.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);

	    type = new ParameterTypeDouble(PARAMETER_KERNELY_B, "The kernel(labels) parameter b.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0d);
	    type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_KERNELY_TYPE, KERNEL_TYPES, false, KERNEL_NEURAL));
	    type.setExpert(false);
	    types.add(type);
	    
	    // Not tied to any condition, so it applies to every kernel combination.
	    types.add(new ParameterTypeInt(PARAMETER_DESIRED_FEATURES, "The number of desired features", 0, Integer.MAX_VALUE, 25));
	    
	    // Upper bound 1.0 keeps the fraction in [0,1].
	    types.add(new ParameterTypeDouble(PARAMETER_FRACTION_ELIMINATED, "The fraction of features to be eliminated at each iteration", 0.0d, 1.0, 0.1d));
	    
	    // Returns the superclass list with all entries appended in declaration order.
	    return types;
	}
	
	/**
	 * Converts an array of strings into a vector of doubles.
	 * @param array
	 * @return vector of doubles
	 */
	public Vector<Double> arrayStringToVectorDouble(String array[]) {
		// An empty input array gives an empty vector; a null array throws when its length is read.
		Vector<Double> vector = new Vector<Double>();
		
		for(int i=0; i<array.length; i++) {
			// Double.parseDouble throws NumberFormatException for text that is not a number and
			// NullPointerException for a null element, so one bad entry aborts the conversion.
			vector.add(Double.parseDouble(array[i]));
		}
		// Order follows the input array. For example, {"0.5","1.0"} becomes [0.5, 1.0].
		return vector;
	}
	
}
