// Stand-in for the SolreVex host core (not in this repository, served by no registry): one attribute's name and weight.
package com.solrevex.example;

public class AttributeWeight {

	private final String name;
	private final double weight;

	public AttributeWeight(String name, double weight) {
		this.name = name;
		this.weight = weight;
	}

	public String getName() {
		return name;
	}

	public double getWeight() {
		return weight;
	}
}
