// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of validation chains, in its smallest flow:
// subprocess 0 ("Training") gets the training set on its inner source "training" and gives a model on its inner
// sink "model"; subprocess 1 ("Testing") gets that model and the test set on its inner sources "model" and
// "test set". The chain reads the set on its input "training" and has the outputs "model" and "training".
// How the sets are split is the subclass's estimatePerformance(ExampleSet).
package com.solrevex.operator.validation;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class ValidationChain extends OperatorChain {

	public ValidationChain(OperatorDescription description) {
		super(description, "Training", "Testing");
		getInputPorts().createPort("training");
		getOutputPorts().createPort("model");
		getOutputPorts().createPort("training");
		getSubprocess(0).getInnerSources().createPort("training");
		getSubprocess(0).getInnerSinks().createPort("model");
		getSubprocess(1).getInnerSources().createPort("model");
		getSubprocess(1).getInnerSources().createPort("test set");
	}

	public abstract void estimatePerformance(ExampleSet inputSet) throws OperatorException;

	protected abstract MDInteger getTestSetSize(MDInteger trainingSetSize) throws UndefinedParameterError;

	protected abstract MDInteger getTrainingSetSize(MDInteger originalSize) throws UndefinedParameterError;

	/** Runs the training subprocess on the set; the model is then on its inner sink "model". */
	protected void learn(ExampleSet trainingSet) throws OperatorException {
		getSubprocess(0).getInnerSources().getPortByName("training").deliver(trainingSet);
		getSubprocess(0).execute();
	}

	/** Runs the testing subprocess on the set with the model last learnt. */
	protected void evaluate(ExampleSet testSet) throws OperatorException {
		IOObject model = getSubprocess(0).getInnerSinks().getPortByName("model").getData();
		getSubprocess(1).getInnerSources().getPortByName("model").deliver(model);
		getSubprocess(1).getInnerSources().getPortByName("test set").deliver(testSet);
		getSubprocess(1).execute();
	}
}
