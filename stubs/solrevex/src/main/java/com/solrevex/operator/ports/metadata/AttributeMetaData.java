// Stand-in for the SolreVex host core (not in this repository, served by no registry): the meta data of one attribute: name, value type, role.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

public class AttributeMetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private final int valueType;
	private String role;
	private MDInteger numberOfMissingValues = new MDInteger(0);

	public AttributeMetaData(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public AttributeMetaData(Attribute attribute) {
		this(attribute.getName(), attribute.getValueType());
	}

	public AttributeMetaData(String name, int valueType, String role) {
		this(name, valueType);
		this.role = role;
	}

	public AttributeMetaData(String name, String role, int valueType, com.solrevex.tools.math.container.Range valueRange) {
		this(name, valueType, role);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return valueType;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public MDInteger getNumberOfMissingValues() {
		return numberOfMissingValues;
	}

	public void setNumberOfMissingValues(MDInteger numberOfMissingValues) {
		this.numberOfMissingValues = numberOfMissingValues;
	}

	@Override
	public AttributeMetaData clone() {
		try {
			return (AttributeMetaData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
