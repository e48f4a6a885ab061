// Stand-in for the SolreVex host core (not in this repository, served by no registry): expects an example set whose regular attributes have one value type
// and which holds the given special attributes; a mismatch is warned about, as the studio shows it before the run.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

public class ExampleSetPrecondition implements Precondition {

	private final InputPort port;
	private final int allowedValueType;
	private final String[] requiredSpecials;
	private String[] requiredAttributes = new String[0];
	private int requiredType;
	private boolean optional;

	public ExampleSetPrecondition(InputPort port, int allowedValueType, String[] requiredSpecials) {
		this.port = port;
		this.allowedValueType = allowedValueType;
		this.requiredSpecials = requiredSpecials;
	}

	/** Expects the named attribute of the value type (or a subtype). */
	public ExampleSetPrecondition(InputPort port, String requiredAttribute, int requiredType) {
		this(port, new String[] { requiredAttribute }, requiredType, new String[0]);
	}

	/** Expects the named attributes of the value type, and the special attributes. */
	public ExampleSetPrecondition(InputPort port, String[] requiredAttributes, int requiredType, String[] requiredSpecials) {
		this(port, Ontology.ATTRIBUTE_VALUE, requiredSpecials);
		this.requiredAttributes = requiredAttributes;
		this.requiredType = requiredType;
	}

	/** As above; the special attributes are named by their roles (specialNames), their type is not checked. */
	public ExampleSetPrecondition(InputPort port, String[] requiredAttributes, int requiredType, String[] requiredSpecials,
			int specialsType, String[] specialNames) {
		this(port, requiredAttributes, requiredType, specialNames);
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null && !optional && requiredAttributes.length > 0) {
			warn("no input");
		}
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		for (String name : requiredAttributes) {
			AttributeMetaData attribute = ((ExampleSetMetaData) metaData).getAttributeByName(name);
			if (attribute == null) {
				warn("no attribute '" + name + "'");
			} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), requiredType)) {
				warn("attribute '" + name + "' is not " + Ontology.VALUE_TYPE_NAMES[requiredType]);
			}
		}
		for (AttributeMetaData attribute : ((ExampleSetMetaData) metaData).getAllAttributes()) {
			if (attribute.getRole() == null && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), allowedValueType)) {
				warn("attribute '" + attribute.getName() + "' is not " + Ontology.VALUE_TYPE_NAMES[allowedValueType]);
			}
		}
		for (String special : requiredSpecials) {
			boolean found = false;
			for (AttributeMetaData attribute : ((ExampleSetMetaData) metaData).getAllAttributes()) {
				found |= special.equals(attribute.getRole());
			}
			if (!found) {
				warn("no special attribute '" + special + "'");
			}
		}
	}

	private void warn(String problem) {
		LogService.getRoot().warning("Port '" + port.getName() + "' of '" + port.getPorts().getOwner().getName() + "': " + problem);
	}
}
