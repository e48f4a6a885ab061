// Stand-in for the SolreVex host core (not in this repository, served by no registry): an attribute whose values are strings, held by their index in its mapping.
package com.solrevex.example.table;

public class NominalAttribute extends AbstractAttribute {

	private static final long serialVersionUID = 1L;

	public NominalAttribute(String name, int valueType, NominalMapping mapping) {
		super(name, valueType);
		setMapping(mapping);
	}
}
