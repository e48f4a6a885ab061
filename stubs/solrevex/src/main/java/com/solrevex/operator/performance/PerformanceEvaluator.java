// Stand-in for the SolreVex host core (not in this repository, served by no registry): measures predictions against the label: "accuracy" for a nominal label, "root_mean_squared_error"
// (less is better) for a numerical one. Ports "labelled data" -> "performance", "example set".
package com.solrevex.operator.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class PerformanceEvaluator extends Operator {

	private final InputPort input = getInputPorts().createPort("labelled data", ExampleSet.class);
	private final OutputPort performance = getOutputPorts().createPort("performance");
	private final OutputPort exampleSet = getOutputPorts().createPort("example set");

	public PerformanceEvaluator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(performance, PerformanceVector.class);
		getTransformer().addPassThroughRule(input, exampleSet);
	}

	/** A criterion named at creation. */
	static class Criterion extends PerformanceCriterion {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final boolean lessIsBetter;

		Criterion(String name, boolean lessIsBetter) {
			this.name = name;
			this.lessIsBetter = lessIsBetter;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public double getFitness() {
			return lessIsBetter ? -getAverage() : getAverage();
		}
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = input.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		Attribute prediction = set.getAttributes().getPredictedLabel();
		if (label == null || prediction == null) {
			throw new UserError(this, label == null ? 105 : 107);
		}
		PerformanceVector vector = new PerformanceVector();
		if (label.isNominal()) {
			Criterion accuracy = new Criterion("accuracy", false);
			for (Example example : set) {
				accuracy.addValue(example.getNominalValue(label).equals(example.getNominalValue(prediction)) ? 1 : 0);
			}
			vector.addCriterion(accuracy);
		} else {
			double squares = 0;
			for (Example example : set) {
				double error = example.getValue(label) - example.getValue(prediction);
				squares += error * error;
			}
			Criterion rmse = new Criterion("root_mean_squared_error", true);
			rmse.addValue(Math.sqrt(squares / set.size()));
			vector.addCriterion(rmse);
		}
		performance.deliver(vector);
		exampleSet.deliver(set);
	}
}
