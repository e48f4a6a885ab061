package com.solrevex.operator.learner.stringkernel;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.AbstractMySVMModel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMInterface;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMregression;
import com.solrevex.operator.learner.stringkernel.svm.SVMpatternNLP;
import com.solrevex.operator.learner.stringkernel.svm.examples.SVMExamplesNLP;

/**
 * The model of {@link JMySVMLearnerNLP}: the support vectors with their tree structures. A test
 * example is predicted by b + sum of alpha_i * K(sv_i, x) with the tree kernel on the candidates
 * (the "structID" structures of the test set).
 */
public class JMySVMModelNLP extends AbstractMySVMModel {

	private static final long serialVersionUID = 1L;

	public JMySVMModelNLP(ExampleSet exampleSet, SVMExamplesNLP model, Kernel kernel, int kernelType) {
		super(exampleSet, model, kernel, kernelType);
	}

	@Override
	public SVMInterface createSVM() throws OperatorException {
		SVMInterface svm = getLabel().isNominal() ? new SVMpatternNLP() : new SVMregression();
		svm.init(getKernel(), getExampleSet());
		return svm;
	}

	@Override
	protected SVMExamples createTestExamples(ExampleSet exampleSet) throws OperatorException {
		return new SVMExamplesNLP(exampleSet, null, getExampleSet().getMeanVariances());
	}

}
