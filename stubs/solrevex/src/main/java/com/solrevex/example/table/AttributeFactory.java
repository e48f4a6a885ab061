// Stand-in for the SolreVex host core (not in this repository, served by no registry): creates attributes; nominal ones get an empty mapping.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

public class AttributeFactory {

	public static Attribute createAttribute(String name, int valueType) {
		NominalMapping mapping = null;
		if (valueType == Ontology.BINOMINAL) {
			mapping = new BinominalMapping();
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			mapping = new PolynominalMapping();
		}
		if (mapping != null) {
			return new NominalAttribute(name, valueType, mapping);
		}
		return new Attribute(name, valueType, mapping);
	}

	public static Attribute createAttribute(int valueType) {
		return createAttribute("att", valueType);
	}
}
