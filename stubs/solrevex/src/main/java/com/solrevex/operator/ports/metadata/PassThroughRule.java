// Stand-in for the SolreVex host core (not in this repository, served by no registry): hands the input's meta data on to the output.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class PassThroughRule implements MDTransformationRule {

	private final InputPort input;
	private final OutputPort output;
	private final boolean optional;

	public PassThroughRule(InputPort input, OutputPort output, boolean optional) {
		this.input = input;
		this.output = output;
		this.optional = optional;
	}

	@Override
	public void transformMD() {
		MetaData metaData = input.getMetaData();
		if (metaData != null) {
			output.deliverMD(modifyMetaData(metaData.clone()));
		} else if (!optional) {
			output.deliverMD(null);
		}
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
