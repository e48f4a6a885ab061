// Stand-in for the SolreVex host core (not in this repository, served by no registry): an attribute with its role in an example set: regular, or a special name.
package com.solrevex.example;

import java.io.Serializable;

public class AttributeRole implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private String specialName;

	public AttributeRole(Attribute attribute) {
		this.attribute = attribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public boolean isSpecial() {
		return specialName != null;
	}

	public String getSpecialName() {
		return specialName;
	}

	public void setSpecial(String specialName) {
		this.specialName = specialName;
	}

	public void changeToRegular() {
		this.specialName = null;
	}

	@Override
	public AttributeRole clone() {
		AttributeRole clone = new AttributeRole(attribute);
		clone.specialName = specialName;
		return clone;
	}
}
