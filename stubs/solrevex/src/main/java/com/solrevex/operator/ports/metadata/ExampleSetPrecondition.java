// Stand-in for the SolreVex host core (not in this repository, served by no registry): expects an example set at a port holding the named attributes of a value type.
package com.solrevex.operator.ports.metadata;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

public class ExampleSetPrecondition implements Precondition {

	private final InputPort inputPort;
	private final String[] requiredAttributes;
	private final int requiredType;
	private boolean optional;

	public ExampleSetPrecondition(InputPort inputPort, String requiredAttribute, int requiredType) {
		this(inputPort, new String[] { requiredAttribute }, requiredType, new String[0]);
	}

	public ExampleSetPrecondition(InputPort inputPort, String[] requiredAttributes, int requiredType,
			String[] requiredSpecials) {
		this.inputPort = inputPort;
		this.requiredAttributes = requiredAttributes;
		this.requiredType = requiredType;
	}

	public ExampleSetPrecondition(InputPort inputPort, String[] requiredAttributes, int requiredType,
			String[] requiredSpecials, int specialsType, String[] specialNames) {
		this(inputPort, requiredAttributes, requiredType, requiredSpecials);
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (!optional) {
				LogService.getRoot().warning("Input '" + inputPort.getName() + "' is missing.");
			}
			return;
		}
		if (!(metaData instanceof ExampleSetMetaData)) {
			if (!ExampleSet.class.isAssignableFrom(metaData.getObjectClass())) {
				LogService.getRoot().warning("Input '" + inputPort.getName() + "' expects an example set.");
			}
			return;
		}
		for (String name : requiredAttributes) {
			AttributeMetaData attribute = ((ExampleSetMetaData) metaData).getAttributeByName(name);
			if (attribute == null) {
				LogService.getRoot().warning("Input '" + inputPort.getName() + "' lacks the attribute '" + name + "'.");
			} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), requiredType)) {
				LogService.getRoot().warning("Attribute '" + name + "' at '" + inputPort.getName() + "' must be of type "
						+ Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(requiredType) + ".");
			}
		}
	}
}
