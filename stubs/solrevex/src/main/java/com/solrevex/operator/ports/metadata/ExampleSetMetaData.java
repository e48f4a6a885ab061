// Stand-in for the SolreVex host core (not in this repository, served by no registry): the meta data of an example set: its attributes.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

public class ExampleSetMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private List<AttributeMetaData> attributes = new ArrayList<>();
	private MDInteger numberOfExamples = new MDInteger();

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public ExampleSetMetaData(ExampleSet exampleSet) {
		this();
		numberOfExamples = new MDInteger(exampleSet.size());
		for (java.util.Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles(); roles.hasNext();) {
			AttributeRole role = roles.next();
			AttributeMetaData attribute = new AttributeMetaData(role.getAttribute().getName(),
					role.getAttribute().getValueType());
			attribute.setRole(role.getSpecialName());
			attributes.add(attribute);
		}
	}

	public List<AttributeMetaData> getAllAttributes() {
		return attributes;
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	public MDInteger getNumberOfExamples() {
		return numberOfExamples;
	}

	public void setNumberOfExamples(MDInteger numberOfExamples) {
		this.numberOfExamples = numberOfExamples;
	}

	public void setNumberOfExamples(int numberOfExamples) {
		this.numberOfExamples = new MDInteger(numberOfExamples);
	}

	public AttributeMetaData getAttributeByName(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public void removeAttribute(AttributeMetaData attribute) {
		attributes.remove(attribute);
	}

	public AttributeMetaData getAttributeByRole(String role) {
		for (AttributeMetaData attribute : attributes) {
			if (role.equals(attribute.getRole())) {
				return attribute;
			}
		}
		return null;
	}

	public AttributeMetaData getLabelMetaData() {
		for (AttributeMetaData attribute : attributes) {
			if ("label".equals(attribute.getRole())) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = (ExampleSetMetaData) super.clone();
		clone.attributes = new ArrayList<>();
		for (AttributeMetaData attribute : attributes) {
			clone.attributes.add(attribute.clone());
		}
		return clone;
	}
}
