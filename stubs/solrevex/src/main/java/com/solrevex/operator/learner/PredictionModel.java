// Stand-in for the SolreVex host core (not in this repository, served by no registry): a model that predicts the label: apply() adds a
// predicted-label attribute like the training label and lets the subclass fill it.
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;

public abstract class PredictionModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final Attribute trainingLabel;

	protected PredictionModel(ExampleSet trainingExampleSet) {
		this.trainingLabel = trainingExampleSet.getAttributes().getLabel();
	}

	public Attribute getLabel() {
		return trainingLabel;
	}

	public abstract ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException;

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		if (trainingLabel == null) {
			throw new UserError(null, 105, "the training set had no label");
		}
		Attribute predictedLabel = new Attribute("prediction(" + trainingLabel.getName() + ")", trainingLabel.getValueType(),
				trainingLabel.getMapping());
		exampleSet.getExampleTable().addAttribute(predictedLabel);
		exampleSet.getAttributes().setPredictedLabel(predictedLabel);
		ExampleSet result = performPrediction(exampleSet, predictedLabel);
		return result == null ? exampleSet : result;
	}

	@Override
	public String toString() {
		return getName() + (trainingLabel != null ? " for label " + trainingLabel.getName() : "");
	}
}
