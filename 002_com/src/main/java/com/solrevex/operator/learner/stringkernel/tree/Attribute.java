/*
 * Pairs a name, fixed at construction, with a value that can be changed. clone builds a new
 * Attribute, so setting the copy's value leaves the original unchanged.
 */
package com.solrevex.operator.learner.stringkernel.tree;

import java.io.Serializable;

/**
 * A named value of a tree node.
 */
public class Attribute implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Attribute clone() {
		return new Attribute(name, value);
	}
}
