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

	/**
	 * The number of the label; -1 for null or an unknown label. Features keep labels with "-" for
	 * "_" (see Feature), so "B-PER" finds the label B_PER too.
	 */
	public int getLabelInt(String label) {
		if (label == null) {
			return -1;
		}
		for (int i = 0; i < nes.size(); i++) {
			if (nes.get(i).equals(label) || nes.get(i).replace("_", "-").equals(label)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return nes.size();
	}
}
