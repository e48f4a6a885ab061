/*
 * Trains a support vector machine whose kernel compares tree-structured values of one chosen
 * attribute. learn checks the label, builds one of three tree kernels from the parameters, and
 * wraps the examples in SVMExamplesNLP. It then initialises the kernel on those examples and on
 * the tree attribute, lets createSVM pick classification or regression, trains, and wraps the
 * result in a JMySVMModelNLP. createSVM leaves the pattern flag, and learn leaves the svm and
 * kernel fields; getEstimatedPerformance reads all three, so it only gives results after learn has
 * run. getParameterTypes swaps the inherited kernel_type choice for the tree kernel names and adds
 * the kernel and loss parameters.
 */
package com.solrevex.operator.learner.stringkernel;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.struct.tree.AbstractKTreeNode;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.kernel.AbstractMySVMLearner;
import com.solrevex.operator.learner.functions.kernel.AbstractMySVMModel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMInterface;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMpattern;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMregression;
import com.solrevex.operator.learner.stringkernel.svm.SVMpatternNLP;
import com.solrevex.operator.learner.stringkernel.svm.examples.SVMExamplesNLP;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.struct.tree.kernels.AbstractTreeKernel;
import com.solrevex.operator.struct.tree.kernels.CSCTK;
import com.solrevex.operator.struct.tree.kernels.Composite;
import com.solrevex.operator.struct.tree.kernels.KernelNominal;
import com.solrevex.operator.struct.tree.kernels.LEK;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

import java.util.List;

/**
 * This class augments the MySVM learner with tree kernels (context sensitive CTK, linear
 * feature based kernel and a composite kernel).
 */
public class JMySVMLearnerNLP extends AbstractMySVMLearner {

	/**
	 * The standard constructor which simply delegates the creation to its super class.
	 * 
	 * @param description
	 */
	public JMySVMLearnerNLP(OperatorDescription description) {
		super(description);
	}

	// determines whether classification or regression is used
	private boolean pattern = true;

	/**
	 * Built anew by each learn call from the training set and handed to the kernel, the SVM and
	 * the model.
	 */
	private SVMExamplesNLP svmExamples;

	// the original Kernel
	private Kernel kernel;

	// the implementation of the learning methods
	private SVMInterface svm;

	public static final String PARAMETER_ESTIMATE_PERFORMANCE = "estimate_performance";

	public static final String PARAMETER_L_POS = "L_pos";

	public static final String PARAMETER_L_NEG = "L_neg";

	public static final String PARAMETER_EPSILON = "epsilon";

	public static final String PARAMETER_EPSILON_PLUS = "epsilon_plus";

	public static final String PARAMETER_EPSILON_MINUS = "epsilon_minus";

	public static final String PARAMETER_BALANCE_COST = "balance_cost";

	public static final String PARAMETER_QUADRATIC_LOSS_POS = "quadratic_loss_pos";

	public static final String PARAMETER_QUADRATIC_LOSS_NEG = "quadratic_loss_neg";

	public static final String PARAMETER_KERNEL_SIGMA = "kernel_sigma";

	public static final String PARAMETER_KERNEL_LAMBDA = "kernel_lambda";

	public static final String PARAMETER_KERNEL_M = "kernel_m";

	public static final String PARAMETER_KERNEL_ALPHA = "kernel_alpha";

	public static final String PARAMETER_KERNEL_BINARY = "kernel_binary";

	public static final String PARAMETER_KERNEL_COUNTALL = "kernel_countAll";

	public static final String PARAMETER_KERNEL_COMBINATION = "kernel_combination";

	/**
	 * Names the attribute that holds the tree strings; learn looks it up by name in the training
	 * set and passes it to the tree kernel.
	 */
	public static final String PARAMETER_KERNEL_TREEATTRIBUTE = "kernel_tree_attribute";

	/** The name of the types of kernels. */
	public static final String[] KERNEL_TYPES = {	"Context Sensitive CTK", 
												    "Linear Feature Based K",
												   "Composite Kernel" };

	/**
	 * The chosen index is passed unchanged as the combination argument of Composite.setParameters;
	 * the default index 0 selects Addition.
	 */
	public static final String[] COMBINATION_TYPES = {	"Addition", 
	                                                	"Polyn. Exp."};
	
	/** The constant for the context sensitive CTK */
	public static final int KERNEL_CSCTK = 0;

	/** The constant for the linear feature based kernel */
	public static final int KERNEL_LEK = 1;

	/** The constant for the composite kernel */
	public static final int KERNEL_COMPOSITE = 2;

	/**
	 * Returns whether this learner should also deliver a performance estimation.
	 */
	public boolean shouldEstimatePerformance() {
		return getParameterAsBoolean(PARAMETER_ESTIMATE_PERFORMANCE);
	}

	/**
	 * Uses the svm and kernel from the most recent learn call, and the pattern flag that createSVM
	 * set during that call.
	 */
	public PerformanceVector getEstimatedPerformance() throws OperatorException {
		// A numerical label makes createSVM build an SVMregression, which has no xi-alpha
		// estimate, so this fails with UserError 912.
		if (!pattern)
			throw new UserError(this, 912, new Object[] { this,
					"Cannot calculate leave one out estimation of error for regression tasks!" });
		// When pattern is true, createSVM built an SVMpatternNLP, and this cast treats it as an
		// SVMpattern. The returned array is read as error, precision and recall at indices 0, 1
		// and 2.
		double[] estVector = ((SVMpattern) svm)
				.getXiAlphaEstimation(kernel);
		PerformanceVector pv = new PerformanceVector();
		pv.addCriterion(new EstimatedPerformance("xialpha_error", estVector[0],
				1, true));
		pv.addCriterion(new EstimatedPerformance("xialpha_precision",
				estVector[1], 1, false));
		pv.addCriterion(new EstimatedPerformance("xialpha_recall",
				estVector[2], 1, false));
		// The error, not precision or recall, is the value used when this vector is compared with
		// others.
		pv.setMainCriterionName("xialpha_error");
		return pv;
	}

	/**
	 * Creates a SVMModel as a JMySVMModelNLP.
	 * 
	 * @param exampleClassification
	 *            The given set of examples.
	 * @param svmExamples
	 *            The SVM examples.
	 * @param kernel
	 *            The kernel which determines the dot product.
	 * @param kernelType
	 *            The constant for the type of kernel used.
	 */
	public AbstractMySVMModel createSVMModel(
			ExampleSet exampleClassification, SVMExamples svmExamples,
			Kernel kernel, int kernelType) {
		// The cast needs SVMExamplesNLP; learn always passes one, and any plain SVMExamples would
		// raise a ClassCastException here.
		return new JMySVMModelNLP(exampleClassification,
				(SVMExamplesNLP) svmExamples, kernel, kernelType);
	}

	/**
	 * This method determines which learning method is to be used.
	 * 
	 * @param label
	 *            The label attribute.
	 * @param kernel
	 *            The kernel to use.
	 * @param svmExamples
	 *            The SVM examples.
	 * @param solreVexExamples
	 *            The given set of examples.
	 */
	public SVMInterface createSVM(Attribute label, Kernel kernel,
			SVMExamples svmExamples, ExampleSet solreVexExamples)
			throws OperatorException {
		// A nominal label means classification; learn has already made sure it has exactly two
		// values. Setting pattern here records the choice for getEstimatedPerformance.
		if (label.isNominal()) {
			pattern = true;
			return new SVMpatternNLP(this, kernel, svmExamples,
					solreVexExamples, RandomGenerator.getGlobalRandomGenerator());
		} else {
			pattern = false;
			// A non-nominal label falls through to regression. Both branches draw on the same
			// global random generator.
			return new SVMregression(this, kernel, svmExamples,
					solreVexExamples, RandomGenerator.getGlobalRandomGenerator());
		}

	}

	/** Returns true for numerical and polynominal attributes, binominal and numerical labels, weighted examples and formula provision. */
	public boolean supportsCapability(OperatorCapability capability) {
		if (capability == OperatorCapability.NUMERICAL_ATTRIBUTES)
			return true;
		if (capability == OperatorCapability.BINOMINAL_LABEL)
			return true;
		if (capability == OperatorCapability.NUMERICAL_LABEL)
			return true;
		if (capability == OperatorCapability.WEIGHTED_EXAMPLES)
			return true;
		if (capability == OperatorCapability.FORMULA_PROVIDER)
			return true;
		if (capability == OperatorCapability.POLYNOMINAL_ATTRIBUTES)
			return true;
		// Every other capability, a polynominal label for example, is refused; learn also checks
		// the number of label values itself.
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The inherited list is edited in place. The kernel_type entry is replaced so that its
		// index matches KERNEL_CSCTK, KERNEL_LEK and KERNEL_COMPOSITE in learn; the default 0 is
		// the context sensitive CTK. If no entry has that key, nothing is replaced.
		List<ParameterType> types = super.getParameterTypes();
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getKey().equals("kernel_type")) {
				ParameterType type = new ParameterTypeCategory(
						"kernel_type", "The SVM kernel type",
						KERNEL_TYPES, 0);
				type.setExpert(false);
				types.set(i, type);
				break;
			}
		}
		types.add(new ParameterTypeBoolean(
				PARAMETER_ESTIMATE_PERFORMANCE,
				"Indicates if this learner should also return a performance estimation.",
				false));
		// L_pos and L_neg accept any value from 0 upwards and both default to 1.0.
		types
				.add(new ParameterTypeDouble(
						PARAMETER_L_POS,
						"A factor for the SVM complexity constant for positive examples",
						0.0d, Double.POSITIVE_INFINITY, 1.0d));
		types
				.add(new ParameterTypeDouble(
						PARAMETER_L_NEG,
						"A factor for the SVM complexity constant for negative examples",
						0.0d, Double.POSITIVE_INFINITY, 1.0d));
		// All three epsilons accept any value from 0 upwards and default to 0.
		types
				.add(new ParameterTypeDouble(
						PARAMETER_EPSILON,
						"Insensitivity constant. No loss if prediction lies this close to true value",
						0.0d, Double.POSITIVE_INFINITY, 0.0d));
		types.add(new ParameterTypeDouble(PARAMETER_EPSILON_PLUS,
				"Epsilon for positive deviation only", 0.0d,
				Double.POSITIVE_INFINITY, 0.0d));
		types.add(new ParameterTypeDouble(PARAMETER_EPSILON_MINUS,
				"Epsilon for negative deviation only", 0.0d,
				Double.POSITIVE_INFINITY, 0.0d));
		types.add(new ParameterTypeBoolean(PARAMETER_BALANCE_COST,
				"Adapts Cpos and Cneg to the relative size of the classes",
				false));
		types.add(new ParameterTypeBoolean(PARAMETER_QUADRATIC_LOSS_POS,
				"Use quadratic loss for positive deviation", false));
		types.add(new ParameterTypeBoolean(PARAMETER_QUADRATIC_LOSS_NEG,
				"Use quadratic loss for negative deviation", false));

		// Offers the attributes of the set at the example set input port; learn resolves the
		// chosen name with getAttributes().get.
		ParameterType type = new ParameterTypeAttribute(
				PARAMETER_KERNEL_TREEATTRIBUTE,
				"The tree kernel parameter for treestring attribute.",
				getExampleSetInputPort());
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_KERNEL_COMBINATION,
				"The Combination of the Composite Kernel",COMBINATION_TYPES,0);
		type.setExpert(false);
		types.add(type);

		// Alpha lies in [0, 1] and defaults to 0.5; only the composite kernel reads it.
		type = new ParameterTypeDouble(PARAMETER_KERNEL_ALPHA,
				"The composite kernel parameter alpha.", 0, 1, 0.5);
		type.setExpert(false);
		types.add(type);

		// This setting and kernel_countAll are read only when the linear feature based kernel is
		// chosen.
		type = new ParameterTypeBoolean(PARAMETER_KERNEL_BINARY,
				"The linear Kernel. Check for 1/0 decision", true);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KERNEL_COUNTALL,
				"The linear Kernel. Check for counting of empty features",
				true);
		type.setExpert(false);
		types.add(type);

		// Lambda lies in [0, 1] and defaults to 0.4. It feeds the CSCTK both when that kernel is
		// used alone and when it sits inside the composite kernel.
		type = new ParameterTypeDouble(PARAMETER_KERNEL_LAMBDA,
				"The tree kernel parameter lambda.", 0, 1, 0.4);
		type.setExpert(false);
		types.add(type);

		// Although named sigma, this is a boolean; learn turns checked into sigma 1 and unchecked
		// into sigma 0.
		type = new ParameterTypeBoolean(PARAMETER_KERNEL_SIGMA,
				"The tree kernel parameter sigma. Check for SST", true);
		type.setExpert(false);
		types.add(type);

		// m is an integer from 1 to 10 and defaults to 1.
		type = new ParameterTypeInt(PARAMETER_KERNEL_M,
				"The tree kernel parameter m.", 1, 10, 1);
		type.setExpert(false);
		types.add(type);

		return types;
	}

	/**
	 * The learn method starts the training. The kernel is created here according to the
	 * selected kernel type and its parameters.
	 * 
	 * @param exampleSet
	 *            The training examples
	 * @return A SVMModel which can be applied on unseen examples.
	 * @throws OperatorException
	 */
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getAttributes().getLabel();
		// A nominal label with three classes, for example, stops here with UserError 114.
		// Numerical labels pass on to regression.
		if (label.isNominal() && (label.getMapping().size() != 2))
			throw new UserError(this, 114,
					new Object[] { getName(), label.getName() });

		// The index into KERNEL_TYPES; kernel_cache comes from the inherited parameters.
		int kernelType = getParameterAsInt("kernel_type");
		int cacheSize = getParameterAsInt("kernel_cache");

		// The checkbox becomes a double: checked gives setSigma(1), unchecked gives setSigma(0).
		if (kernelType == KERNEL_CSCTK) {
			kernel = new CSCTK();
			double sigma = 0;
			if (getParameterAsBoolean(PARAMETER_KERNEL_SIGMA))
				sigma = 1;
			((CSCTK) kernel).setSigma(sigma);
			((CSCTK) kernel)
					.setLambda(getParameterAsDouble(PARAMETER_KERNEL_LAMBDA));
			((CSCTK) kernel).setM(getParameterAsInt(PARAMETER_KERNEL_M));
		} else if (kernelType == KERNEL_LEK) {
			// The binary and countAll flags go to LEK in that order.
			kernel = new LEK();
			((LEK) kernel).setParameters(
					getParameterAsBoolean(PARAMETER_KERNEL_BINARY),
					getParameterAsBoolean(PARAMETER_KERNEL_COUNTALL));
		} else if (kernelType == KERNEL_COMPOSITE) {
			// Combines a KernelNominal with a CSCTK, set up exactly as in the standalone CSCTK
			// branch, using the chosen combination index and alpha.
			kernel = new Composite();
			double alpha = getParameterAsDouble(PARAMETER_KERNEL_ALPHA);
			int combination = getParameterAsInt(PARAMETER_KERNEL_COMBINATION);
			AbstractTreeKernel<AbstractKTreeNode> kernel1 = (new KernelNominal());
			AbstractTreeKernel<AbstractKTreeNode> kernel2 = new CSCTK();
			double sigma = 0;
			if (getParameterAsBoolean(PARAMETER_KERNEL_SIGMA))
				sigma = 1;
			((CSCTK) kernel2).setSigma(sigma);
			((CSCTK) kernel2)
					.setLambda(getParameterAsDouble(PARAMETER_KERNEL_LAMBDA));
			((CSCTK) kernel2).setM(getParameterAsInt(PARAMETER_KERNEL_M));
			((Composite) kernel).setParameters(kernel1, kernel2, combination, alpha);
		}

		// generating the examples
		svmExamples = new SVMExamplesNLP(exampleSet, label, false);

		// The examples must exist before either init call. The first call passes the SVM examples
		// and cache size. The second treats the kernel as an AbstractTreeKernel, so every kernel
		// built above must be one, and hands it the training set and the chosen tree attribute.
		kernel.init(svmExamples, cacheSize);
		((AbstractTreeKernel) kernel).init(exampleSet, null, exampleSet
				.getAttributes().get(
						getParameter(PARAMETER_KERNEL_TREEATTRIBUTE)));

		// The kernel is fully initialised before the SVM receives it. createSVM also sets pattern
		// before init and train run.
		svm = createSVM(label, kernel, svmExamples, exampleSet);
		svm.init(kernel, svmExamples);
		svm.train();

		// The kernel type is passed along so the model knows which of the three kernels it holds.
		return createSVMModel(exampleSet, svmExamples, kernel, kernelType);

	}
}
