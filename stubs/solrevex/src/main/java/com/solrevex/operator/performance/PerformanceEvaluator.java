// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator "performance": compares label and prediction of the
// set on port "labelled data" and gives a performance vector on "performance" (the set goes on to "example set"):
// for a nominal label the accuracy (main criterion), for a numerical one the root mean squared error.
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

	private final InputPort exampleSetInput = getInputPorts().createPort("labelled data");
	private final OutputPort performanceOutput = getOutputPorts().createPort("performance");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public PerformanceEvaluator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		Attribute label = exampleSet.getAttributes().getLabel();
		Attribute predicted = exampleSet.getAttributes().getPredictedLabel();
		if (label == null || predicted == null) {
			throw new UserError(this, 105);
		}
		PerformanceVector performance = new PerformanceVector();
		int count = 0;
		double sum = 0;
		for (Example example : exampleSet) {
			double l = example.getValue(label);
			double p = example.getValue(predicted);
			if (Double.isNaN(l) || Double.isNaN(p)) {
				continue;
			}
			count++;
			if (label.isNominal()) {
				sum += example.getValueAsString(label).equals(example.getValueAsString(predicted)) ? 1 : 0;
			} else {
				sum += (l - p) * (l - p);
			}
		}
		if (label.isNominal()) {
			performance.addCriterion(new EstimatedPerformance("accuracy", count == 0 ? Double.NaN : sum / count, count, false));
			performance.setMainCriterionName("accuracy");
		} else {
			performance.addCriterion(new EstimatedPerformance("root_mean_squared_error",
					count == 0 ? Double.NaN : Math.sqrt(sum / count), count, true));
			performance.setMainCriterionName("root_mean_squared_error");
		}
		performanceOutput.deliver(performance);
		exampleSetOutput.deliver(exampleSet);
	}
}
