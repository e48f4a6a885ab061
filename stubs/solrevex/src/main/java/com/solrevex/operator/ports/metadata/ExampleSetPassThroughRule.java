// Stand-in for the SolreVex host core (not in this repository, served by no registry): hands an example set's meta data on, through modifyMetaData.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.UndefinedParameterError;

public class ExampleSetPassThroughRule extends PassThroughRule {

	private final SetRelation relation;

	public ExampleSetPassThroughRule(InputPort input, OutputPort output, SetRelation relation) {
		super(input, output, false);
		this.relation = relation;
	}

	public SetRelation getRelation() {
		return relation;
	}

	@Override
	public MetaData modifyMetaData(MetaData metaData) {
		if (metaData instanceof ExampleSetMetaData) {
			try {
				return modifyExampleSet((ExampleSetMetaData) metaData);
			} catch (UndefinedParameterError e) {
				return metaData;
			}
		}
		return metaData;
	}

	public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}
}
