/*
 * A list of named attributes in which addAttribute and setAttributeValue update an entry with the
 * same name instead of adding a second one; lookups scan for the first exact name match.
 */
package com.solrevex.operator.learner.stringkernel.tree;

import java.util.ArrayList;
import java.util.Iterator;

public class AttributeList extends ArrayList<Attribute> {

	private static final long serialVersionUID = 1L;

	/**
	 * A new name is stored as a fresh Attribute built from the name and value, so the caller's
	 * object is not kept.
	 */
	public void addAttribute(Attribute newAttribute) {
		Attribute attr = getAttribute(newAttribute.getName());
		if (attr == null) {
			Attribute copy = new Attribute(newAttribute.getName(), newAttribute.getValue());
			add(copy);
		} else {
			attr.setValue(newAttribute.getValue());
		}
	}

	public Attribute getAttribute(String name) {
		Iterator<Attribute> i = this.iterator();
		while (i.hasNext()) {
			Attribute attribute = i.next();
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public void setAttributeValue(String name, String value) {
		Attribute attribute = getAttribute(name);

		if (attribute != null) {
			attribute.setValue(value);
		} else {
			this.add(new Attribute(name, value));
		}
	}

	/**
	 * A missing name yields an empty string, which looks the same as a stored empty value;
	 * hasAttribute tells them apart.
	 */
	public String getAttributeValue(String name) {
		String value = "";
		Attribute attribute = getAttribute(name);
		if (attribute != null) {
			value = attribute.getValue();
		}
		return value;
	}

	public boolean hasAttribute(String name) {
		Attribute attribute = getAttribute(name);
		if (attribute != null) {
			return true;
		} else {
			return false;
		}
	}

	public ArrayList<String> getAttributeNames() {
		ArrayList<String> names = new ArrayList<String>();
		Iterator<Attribute> i = this.iterator();
		while (i.hasNext()) {
			Attribute attribute = i.next();
			names.add(attribute.getName());
		}
		return names;
	}

	/**
	 * Joins only the values, not the names, with three tabs between them.
	 */
	public String toString() {
		String out = "";
		Iterator<Attribute> i = this.iterator();
		while (i.hasNext()) {
			Attribute attribute = i.next();
			if (!out.isEmpty())
				out += "\t\t\t";
			out += attribute.getValue();
		}
		return out;
	}

	/**
	 * Each element is cloned and then copied again by addAttribute, so the result shares no
	 * Attribute objects with this list.
	 */
	public Object clone() {
		AttributeList attributes = new AttributeList();
		Iterator<Attribute> i = this.iterator();
		while (i.hasNext()) {
			Attribute attribute = i.next().clone();
			attributes.addAttribute(attribute);
		}
		return attributes;
	}
}
