/*
 * Holds a list of triples, each a String array, together with an attraction coefficient that is
 * set apart from construction and stays 0.0 until setAttractionCoefficient is called.
 */
package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.List;

/** Result object holding a list of triples and an attraction coefficient. */
public class TripleStore extends ResultObjectAdapter {

	private static final long serialVersionUID = 2823858043233867711L;
	private List<String[]> tripleList;
	private double attractionCoefficient;

	public TripleStore(List<String[]> triples) {
		// The list is kept by reference, so toString reports its size at call time.
		tripleList = triples;
	}

	public List<String[]> getTripleList() {
		return tripleList;
	}

	/** Prints some information on the triple store */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("There are ");
		result.append(tripleList.size());
		result.append(" triples.");
		return result.toString();
	}

	public double getAttractionCoefficient() {
		return attractionCoefficient;
	}

	public void setAttractionCoefficient(double attractionCoefficient) {
		this.attractionCoefficient = attractionCoefficient;
	}

}
