// Stand-in for the SolreVex host core (not in this repository, served by no registry): one row of an example set, read through its attributes.
package com.solrevex.example;

import java.io.Serializable;

import com.solrevex.example.table.DataRow;
import com.solrevex.tools.Ontology;

public class Example implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRow row;
	private final ExampleSet exampleSet;

	public Example(DataRow row, ExampleSet exampleSet) {
		this.row = row;
		this.exampleSet = exampleSet;
	}

	public DataRow getDataRow() {
		return row;
	}

	public Attributes getAttributes() {
		return exampleSet.getAttributes();
	}

	/** The number, or for a nominal attribute the index of its value; NaN when missing. */
	public double getValue(Attribute attribute) {
		return attribute.getValue(row);
	}

	public double getNumericalValue(Attribute attribute) {
		return getValue(attribute);
	}

	public String getNominalValue(Attribute attribute) {
		double value = getValue(attribute);
		return Double.isNaN(value) ? "?" : attribute.getMapping().mapIndex((int) value);
	}

	public String getValueAsString(Attribute attribute) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		if (attribute.isNominal()) {
			return getNominalValue(attribute);
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER) && value == Math.rint(value)
				&& !Double.isInfinite(value)) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	/**
	 * All attribute values, blank separated; missing as "?", nominal ones in double quotes when asked, numbers
	 * with that many fraction digits (all digits for a negative count).
	 */
	public String toDenseString(int fractionDigits, boolean quoteNominal) {
		StringBuilder line = new StringBuilder();
		java.util.Iterator<Attribute> attributes = getAttributes().allAttributes();
		while (attributes.hasNext()) {
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(valueText(attributes.next(), fractionDigits, quoteNominal));
		}
		return line.toString();
	}

	String valueText(Attribute attribute, int fractionDigits, boolean quoteNominal) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		if (attribute.isNominal()) {
			String text = getNominalValue(attribute);
			return quoteNominal ? "\"" + text.replace("\"", "\\\"") + "\"" : text;
		}
		if (fractionDigits >= 0) {
			return String.format(java.util.Locale.ROOT, "%." + fractionDigits + "f", value);
		}
		return getValueAsString(attribute);
	}

	public void setValue(Attribute attribute, double value) {
		attribute.setValue(row, value);
	}

	public void setValue(Attribute attribute, String value) {
		setValue(attribute, value == null ? Double.NaN : attribute.getMapping().mapString(value));
	}

	/** The value of the id attribute; NaN without one. */
	public double getId() {
		Attribute id = getAttributes().getId();
		return id == null ? Double.NaN : getValue(id);
	}

	/** Sets the value of the weight attribute, where there is one. */
	public void setWeight(double weight) {
		Attribute attribute = getAttributes().getWeight();
		if (attribute != null) {
			setValue(attribute, weight);
		}
	}

	public double getLabel() {
		return getValue(getAttributes().getLabel());
	}

	public void setLabel(double value) {
		setValue(getAttributes().getLabel(), value);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		java.util.Iterator<Attribute> attributes = getAttributes().allAttributes();
		while (attributes.hasNext()) {
			if (result.length() > 0) {
				result.append('\t');
			}
			result.append(getValueAsString(attributes.next()));
		}
		return result.toString();
	}
}
