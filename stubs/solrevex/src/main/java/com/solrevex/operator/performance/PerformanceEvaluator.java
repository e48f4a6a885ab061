// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator performance: the accuracy of the predicted labels.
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
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;

public class PerformanceEvaluator extends Operator {

	private final InputPort labelledDataInput = getInputPorts().createPort("labelled data", ExampleSet.class);
	private final OutputPort performanceOutput = getOutputPorts().createPort("performance");
	private final OutputPort exampleSetOutput = getOutputPorts().createPassThroughPort("example set");

	public PerformanceEvaluator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(performanceOutput, PerformanceVector.class));
		getTransformer().addPassThroughRule(labelledDataInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = labelledDataInput.getData(ExampleSet.class);
		Attribute label = exampleSet.getAttributes().getLabel();
		Attribute predicted = exampleSet.getAttributes().getPredictedLabel();
		if (label == null || predicted == null) {
			throw new UserError(this, 105, "a label and a predicted label are needed");
		}
		int correct = 0;
		for (Example example : exampleSet) {
			if (example.getValueAsString(label).equals(example.getValueAsString(predicted))) {
				correct++;
			}
		}
		PerformanceVector performance = new PerformanceVector();
		performance.addCriterion("accuracy", exampleSet.size() == 0 ? Double.NaN : (double) correct / exampleSet.size());
		performanceOutput.deliver(performance);
		exampleSetOutput.deliver(exampleSet);
	}
}
