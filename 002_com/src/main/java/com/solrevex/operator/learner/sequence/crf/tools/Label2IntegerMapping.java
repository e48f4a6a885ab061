package com.solrevex.operator.learner.sequence.crf.tools;

import java.util.ArrayList;

import com.solrevex.example.Attribute;

/**
 * The labels (named entity tags) of a label attribute and their numbers, in the order of the
 * attribute's mapping.
 */
public class Label2IntegerMapping {

	private final ArrayList<String> nes = new ArrayList<String>();

	public Label2IntegerMapping(Attribute label) {
		if (label != null && label.getMapping() != null) {
			nes.addAll(label.getMapping().getValues());
		}
	}

	public ArrayList<String> getNEs() {
		return nes;
	}

	/** The number of the label; -1 for null or an unknown label. */
	public int getLabelInt(String label) {
		return label == null ? -1 : nes.indexOf(label);
	}

	public int size() {
		return nes.size();
	}
}
