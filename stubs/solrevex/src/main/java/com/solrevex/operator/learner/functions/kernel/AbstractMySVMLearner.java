// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of the SVM learners, in its smallest
// flow: it reads the training set on "training set", asks the subclass to learn(ExampleSet) and gives the model
// on "model", the set on "exampleSet" and, where the subclass should estimate it, its performance estimate on
// "estimated performance". It declares the common parameters kernel_type, kernel_cache, C, convergence_epsilon
// and max_iterations; the kernels and SVMs are the subclass's.
package com.solrevex.operator.learner.functions.kernel;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMInterface;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

public abstract class AbstractMySVMLearner extends Operator {

	public static final String[] KERNEL_TYPES = { "dot" };

	private final InputPort exampleSetInput = getInputPorts().createPort("training set");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("exampleSet");
	private final OutputPort performanceOutput = getOutputPorts().createPort("estimated performance");

	public AbstractMySVMLearner(OperatorDescription description) {
		super(description);
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	public abstract Model learn(ExampleSet exampleSet) throws OperatorException;

	public abstract AbstractMySVMModel createSVMModel(ExampleSet exampleSet, SVMExamples svmExamples, Kernel kernel,
			int kernelType);

	public abstract SVMInterface createSVM(Attribute label, Kernel kernel, SVMExamples svmExamples, ExampleSet exampleSet)
			throws OperatorException;

	public abstract boolean shouldEstimatePerformance();

	public abstract PerformanceVector getEstimatedPerformance() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		Model model = learn(exampleSet);
		modelOutput.deliver(model);
		exampleSetOutput.deliver(exampleSet);
		if (shouldEstimatePerformance()) {
			performanceOutput.deliver(getEstimatedPerformance());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("kernel_type", "The SVM kernel type", KERNEL_TYPES, 0));
		types.add(new ParameterTypeInt("kernel_cache", "Size of the cache for kernel rows.", 0, Integer.MAX_VALUE, 200));
		types.add(new ParameterTypeDouble("C", "The SVM complexity constant (0: 1 / mean of K(x,x)).", 0,
				Double.POSITIVE_INFINITY, 0.0d));
		types.add(new ParameterTypeDouble("convergence_epsilon", "Precision on the KKT conditions", 0.0d,
				Double.POSITIVE_INFINITY, 1e-3));
		types.add(new ParameterTypeInt("max_iterations", "Stop after this many sweeps", 1, Integer.MAX_VALUE, 100000));
		return types;
	}
}
