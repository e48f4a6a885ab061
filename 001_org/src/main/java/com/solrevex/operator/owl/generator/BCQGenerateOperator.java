/*
 * Reads a pattern list from the "patterns" input, builds a BCQ list from it and delivers that BCQ
 * list together with the unchanged pattern list. The transformer rules set in the constructor let
 * both output ports carry metadata before doWork runs.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.StoreBCQList;
import com.solrevex.operator.owl.StorePatternList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Generates a list of BCQs from the given pattern list and passes the patterns through.
 */
public class BCQGenerateOperator extends Operator {

	private InputPort patternListInput = getInputPorts().createPort("patterns", StorePatternList.class);

	private OutputPort bcqListOutput = getOutputPorts().createPort("BCQs");
	private OutputPort patternListOutput = getOutputPorts().createPort("patterns");

	public BCQGenerateOperator(OperatorDescription description) {
		super(description);
		// Declares the BCQ port's metadata type up front, and forwards the incoming pattern
		// metadata to the pattern output unchanged.
		getTransformer().addGenerationRule(bcqListOutput, StoreBCQList.class);
		getTransformer().addPassThroughRule(patternListInput, patternListOutput);
	}

	public void doWork() throws OperatorException {
		StorePatternList patternList = patternListInput.getData(StorePatternList.class);
		// The same pattern list object is both the source of the BCQ list and the second output.
		StoreBCQList bcqList = new StoreBCQList(patternList);
		bcqList.createBCQList();
		bcqListOutput.deliver(bcqList);
		patternListOutput.deliver(patternList);
	}

}
