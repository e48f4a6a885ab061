// Stand-in for the SolreVex host core (not in this repository, served by no registry): a named result that is a text.
package com.solrevex.operator;

public class SimpleResultObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String text;

	public SimpleResultObject(String name, String text) {
		this.name = name;
		this.text = text;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return text;
	}
}
