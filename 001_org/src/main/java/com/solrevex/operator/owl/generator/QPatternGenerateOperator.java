/*
 * Calls createPatternList on the incoming StorePatternList and passes the same object on,
 * unchanged in identity.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.StorePatternList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Creates the pattern list of the incoming pattern store and passes the store on.
 */
public class QPatternGenerateOperator extends Operator {
	
	private InputPort patternListInput = getInputPorts().createPort("patterns", StorePatternList.class);
    private OutputPort patternListOutput = getOutputPorts().createPort("patterns");

    public QPatternGenerateOperator(OperatorDescription description) {
        super(description);
        // Output metadata is copied straight from the input, since the object delivered is the one
        // received.
        getTransformer().addPassThroughRule(patternListInput, patternListOutput);
    }
    
    public void doWork() throws OperatorException {
    	StorePatternList patternList = patternListInput.getData(StorePatternList.class);
    	// Must run before delivery so that downstream operators receive the store with its pattern
    	// list built.
    	patternList.createPatternList();
    	patternListOutput.deliver(patternList);
    }
}
