// Stand-in for the SolreVex host core (not in this repository, served by no registry): declares that an output port produces a new example set whose
// attributes the subclass adds.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

public abstract class GenerateNewExampleSetMDRule implements MDTransformationRule {

	private final OutputPort output;

	public GenerateNewExampleSetMDRule(OutputPort output) {
		this.output = output;
	}

	@Override
	public void transformMD() {
		output.deliverMD(modifyMetaData(new ExampleSetMetaData()));
	}

	public abstract MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData);
}
