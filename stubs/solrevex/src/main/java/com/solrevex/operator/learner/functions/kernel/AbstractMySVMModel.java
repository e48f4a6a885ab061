// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of the SVM models, in its smallest flow:
// apply(ExampleSet) turns the set into SVM examples (createTestExamples), lets the SVM of the subclass (createSVM)
// predict each and writes the prediction: for a nominal label the positive value where f(x) > 0, else the
// negative one, with the confidence of the positive value 1 / (1 + exp(-f(x))); for a numerical label f(x).
package com.solrevex.operator.learner.functions.kernel;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMInterface;
import com.solrevex.tools.Ontology;

public abstract class AbstractMySVMModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final Attribute label;
	private final SVMExamples model;
	private final Kernel kernel;
	private final int kernelType;

	public AbstractMySVMModel(ExampleSet trainingSet, SVMExamples model, Kernel kernel, int kernelType) {
		this.label = trainingSet.getAttributes().getLabel();
		this.model = model;
		this.kernel = kernel;
		this.kernelType = kernelType;
	}

	/** The SVM that predicts with the support vectors. */
	public abstract SVMInterface createSVM() throws OperatorException;

	/** The examples of the set in the form the kernel reads. */
	protected abstract SVMExamples createTestExamples(ExampleSet exampleSet) throws OperatorException;

	public SVMExamples getExampleSet() {
		return model;
	}

	public Kernel getKernel() {
		return kernel;
	}

	public int getKernelType() {
		return kernelType;
	}

	public Attribute getLabel() {
		return label;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		SVMInterface svm = createSVM();
		SVMExamples test = createTestExamples(exampleSet);
		Attribute predicted = AttributeFactory.createAttribute("prediction(" + label.getName() + ")",
				label.isNominal() ? label.getValueType() : Ontology.REAL);
		if (label.isNominal()) {
			predicted.setMapping(label.getMapping().clone());
		}
		exampleSet.getExampleTable().addAttribute(predicted);
		exampleSet.getAttributes().setPredictedLabel(predicted);
		Attribute confidence = null;
		if (label.isNominal()) {
			confidence = AttributeFactory.createAttribute("confidence(" + label.getMapping().getPositiveString() + ")",
					Ontology.REAL);
			exampleSet.getExampleTable().addAttribute(confidence);
			exampleSet.getAttributes().setSpecialAttribute(confidence, "confidence_" + label.getMapping().getPositiveString());
		}
		for (int i = 0; i < exampleSet.size(); i++) {
			double f = svm.predict(test.get_example(i));
			if (label.isNominal()) {
				exampleSet.getExample(i).setValue(predicted,
						f > 0 ? label.getMapping().getPositiveIndex() : label.getMapping().getNegativeIndex());
				exampleSet.getExample(i).setValue(confidence, 1 / (1 + Math.exp(-f)));
			} else {
				exampleSet.getExample(i).setValue(predicted, f);
			}
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		return getName() + " (" + model.getNumberOfSupportVectors() + " support vectors, b=" + model.get_b() + ")";
	}
}
