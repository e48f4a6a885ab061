// Stand-in for the SolreVex host core (not in this repository, served by no registry): declares that an output port produces a new object of a class.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort output;
	private final Class<? extends IOObject> objectClass;
	private MetaData metaData;

	public GenerateNewMDRule(OutputPort output, Class<? extends IOObject> objectClass) {
		this.output = output;
		this.objectClass = objectClass;
	}

	/** Declares the given meta data (a copy of it at each run). */
	public GenerateNewMDRule(OutputPort output, MetaData metaData) {
		this(output, metaData.getObjectClass());
		this.metaData = metaData;
	}

	@Override
	public void transformMD() {
		output.deliverMD(modifyMetaData(metaData != null ? metaData.clone() : new MetaData(objectClass)));
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
