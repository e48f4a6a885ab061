// Stand-in for the SolreVex host core (not in this repository, served by no registry): a model that predicts the label of each example: apply() adds the column "prediction(<label>)".
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.ResultObjectAdapter;

public abstract class PredictionModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final Attribute label;

	protected PredictionModel(Attribute label) {
		this.label = label;
	}

	public Attribute getLabel() {
		return label;
	}

	/** The prediction for the example: a value of the label (its mapping index when nominal). */
	protected abstract double predict(Example example);

	public ExampleSet apply(ExampleSet exampleSet) {
		Attribute prediction = AttributeFactory.createAttribute("prediction(" + label.getName() + ")", label.getValueType());
		if (label.getMapping() != null) {
			prediction.setMapping(label.getMapping());
		}
		exampleSet.getExampleTable().addAttribute(prediction);
		ExampleSet result = (ExampleSet) exampleSet.clone();
		result.getAttributes().setPredictedLabel(prediction);
		for (Example example : result) {
			example.setValue(prediction, predict(example));
		}
		return result;
	}
}
