/*
 * Pipeline operator that passes its input example set straight through and also emits a
 * ParseTreeVisualizer bound to that same set. It also passes two attribute names chosen by
 * parameter. No parse tree is read or attribute checked here; the names are only looked up when
 * the visualization is displayed.
 */
package com.solrevex.operator.visualization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;

import java.util.List;

public class ParseTreeVisualizerOperator extends Operator {

	/**
	 * These keys must match the ones registered in getParameterTypes, which is where the user
	 * picks each attribute.
	 */
	private final String PARAMETER_SENTENCE_ATTRIBUTE = "sentence-attribute";
	private final String PARAMETER_PARSETREE_ATTRIBUTE = "parsetree-attribute";

	private InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private OutputPort parseTreeVisualization = getOutputPorts().createPort("parsetree visualization output");

	public ParseTreeVisualizerOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * The example set passes through unchanged, and the visualizer reads it only when displayed.
	 * Any exception is printed and rethrown as an operator error, so the process stops on failure.
	 */
	public void doWork() throws OperatorException {
		try {
			ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData();
			String attribute = getParameterAsString(PARAMETER_SENTENCE_ATTRIBUTE);
			String lAttribute = getParameterAsString(PARAMETER_PARSETREE_ATTRIBUTE);

			// The set is delivered before the visualizer is built, and it is the same object the
			// visualizer later reads.
			this.exampleSetOutput.deliver(exampleSet);

			this.parseTreeVisualization.deliver(new ParseTreeVisualizer("ParseTreeVisualizer", exampleSet,
					attribute, lAttribute));
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage(), e);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both parameters are tied to exampleSetInput, so the attributes they name refer to the
		// set arriving on that port.
		types.add(new ParameterTypeAttribute(PARAMETER_SENTENCE_ATTRIBUTE,
				"Which attribute contains the sentences to be visualized?", this.exampleSetInput));

		types.add(new ParameterTypeAttribute(PARAMETER_PARSETREE_ATTRIBUTE,
				"Which attribute contains the parsetrees to be visualized?", this.exampleSetInput));

		return types;
	}

}
