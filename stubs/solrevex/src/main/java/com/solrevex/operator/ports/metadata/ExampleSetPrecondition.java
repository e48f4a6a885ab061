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

	public ExampleSetPrecondition(InputPort port, int allowedValueType, String[] requiredSpecials) {
		this.port = port;
		this.allowedValueType = allowedValueType;
		this.requiredSpecials = requiredSpecials;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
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
