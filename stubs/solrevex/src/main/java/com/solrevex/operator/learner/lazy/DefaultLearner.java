// Stand-in for the SolreVex host core (not in this repository, served by no registry): the plainest learner: a model that always predicts the most frequent label value (nominal) or the
// mean label (numerical) of its training set. Ports "training set" -> "model".
package com.solrevex.operator.learner.lazy;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class DefaultLearner extends Operator {

	private final InputPort training = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort model = getOutputPorts().createPort("model");

	public DefaultLearner(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(model, DefaultModel.class);
	}

	/** Predicts one constant value. */
	public static class DefaultModel extends PredictionModel {

		private static final long serialVersionUID = 1L;

		private final double value;

		DefaultModel(ExampleSet trainingSet, double value) {
			super(trainingSet);
			this.value = value;
		}

		@Override
		public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) {
			for (Example example : exampleSet) {
				example.setValue(predictedLabel, value);
			}
			return exampleSet;
		}

		@Override
		public String toString() {
			return "DefaultModel: " + getLabel().getName() + " = "
					+ (getLabel().isNominal() ? getLabel().getMapping().mapIndex((int) value) : Double.toString(value));
		}
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = training.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		if (label == null) {
			throw new UserError(this, 105);
		}
		double value;
		if (label.isNominal()) {
			int[] counts = new int[label.getMapping().size()];
			for (Example example : set) {
				if (!Double.isNaN(example.getValue(label))) {
					counts[(int) example.getValue(label)]++;
				}
			}
			int best = 0;
			for (int i = 1; i < counts.length; i++) {
				best = counts[i] > counts[best] ? i : best;
			}
			value = best;
		} else {
			value = set.getStatistics(label, "average");
		}
		DefaultModel result = new DefaultModel(set, value);
		result.setSource(getName());
		model.deliver(result);
	}
}
