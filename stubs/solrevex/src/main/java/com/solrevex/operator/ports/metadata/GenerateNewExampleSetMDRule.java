// Stand-in for the SolreVex host core (not in this repository, served by no registry): declares that an output port produces a new example set, whose meta data the operator fills in.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

public class GenerateNewExampleSetMDRule implements MDTransformationRule {

	private final OutputPort output;

	public GenerateNewExampleSetMDRule(OutputPort output) {
		this.output = output;
	}

	@Override
	public void transformMD() {
		output.deliverMD(modifyMetaData(new ExampleSetMetaData()));
	}

	public MetaData modifyMetaData(ExampleSetMetaData metaData) {
		return metaData;
	}
}
