// Stand-in for the SolreVex host core (not in this repository, served by no registry): makes example sets.
package com.solrevex.example.utils;

import java.util.List;

import com.solrevex.example.Attribute;

public class ExampleSets {

	public static ExampleSetBuilder from(List<Attribute> attributes) {
		return new ExampleSetBuilder(attributes);
	}
}
