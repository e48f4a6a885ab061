// Stand-in for the SolreVex host core (not in this repository, served by no registry): hands an example set's meta data on, through modifyMetaData.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ExampleSetPassThroughRule extends PassThroughRule {

	private final SetRelation relation;

	public ExampleSetPassThroughRule(InputPort input, OutputPort output, SetRelation relation) {
		super(input, output, false);
		this.relation = relation;
	}

	public SetRelation getRelation() {
		return relation;
	}
}
