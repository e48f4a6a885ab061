// Stand-in for the SolreVex host core (not in this repository, served by no registry): turns numerical attributes into nominal ones whose values name
// ranges. The cuts given for an attribute are range bounds, a value v lying in range c when cuts[c] <= v <
// cuts[c+1]; the first range is open to the left and the last to the right, so n cuts (n >= 2) make n - 1
// ranges and fewer make one. Range names: "long" is "range1 [-∞ - 2.5]", "short" is "range1", "interval"
// is "[-∞ - 2.5]"; '.' is the decimal point, and with automatic digits a bound is written exactly.
package com.solrevex.operator.preprocessing.discretization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.tools.Ontology;

public class DiscretizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	public static final String[] RANGE_NAME_TYPES = { "long", "short", "interval" };
	public static final int RANGE_NAME_LONG = 0;
	public static final int RANGE_NAME_SHORT = 1;
	public static final int RANGE_NAME_INTERVAL = 2;

	/** Per attribute name: the bounds of its ranges (-∞ first, ∞ last) and their names. */
	private final Map<String, double[]> bounds = new LinkedHashMap<>();
	private final Map<String, String[]> names = new LinkedHashMap<>();

	public DiscretizationModel(ExampleSet exampleSet) {
	}

	public void setRanges(Map<Attribute, double[]> cutsByAttribute, String rangeNameBase, int rangeNameType,
			int numberOfDigits) {
		for (Map.Entry<Attribute, double[]> entry : cutsByAttribute.entrySet()) {
			double[] cuts = entry.getValue();
			int ranges = Math.max(1, cuts.length - 1);
			double[] rangeBounds = new double[ranges + 1];
			rangeBounds[0] = Double.NEGATIVE_INFINITY;
			for (int c = 1; c < ranges; c++) {
				rangeBounds[c] = cuts[c];
			}
			rangeBounds[ranges] = Double.POSITIVE_INFINITY;
			String[] rangeNames = new String[ranges];
			for (int r = 0; r < ranges; r++) {
				String interval = "[" + format(rangeBounds[r], numberOfDigits) + " - " + format(rangeBounds[r + 1], numberOfDigits) + "]";
				String base = rangeNameBase + (r + 1);
				rangeNames[r] = rangeNameType == RANGE_NAME_SHORT ? base
						: rangeNameType == RANGE_NAME_INTERVAL ? interval : base + " " + interval;
			}
			bounds.put(entry.getKey().getName(), rangeBounds);
			names.put(entry.getKey().getName(), rangeNames);
		}
	}

	private static String format(double value, int numberOfDigits) {
		if (Double.isInfinite(value)) {
			return value > 0 ? "\u221E" : "-\u221E";
		}
		if (numberOfDigits < 0) {
			return BigDecimal.valueOf(value).toPlainString();
		}
		return String.format(Locale.US, "%." + numberOfDigits + "f", value);
	}

	/** The index of the range holding the value, or NaN for a missing value. */
	private static double rangeOf(double[] rangeBounds, double value) {
		if (Double.isNaN(value)) {
			return Double.NaN;
		}
		int range = 0;
		while (range < rangeBounds.length - 2 && value >= rangeBounds[range + 1]) {
			range++;
		}
		return range;
	}

	/** A new example set over a new table: the attributes with ranges become nominal, the rest are copied. */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) {
		List<Attribute> oldAttributes = new ArrayList<>();
		List<Attribute> newAttributes = new ArrayList<>();
		Attributes roles = new Attributes();
		for (Iterator<AttributeRole> i = exampleSet.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			Attribute old = role.getAttribute();
			Attribute attribute;
			if (names.containsKey(old.getName()) && old.isNumerical() && !role.isSpecial()) {
				attribute = AttributeFactory.createAttribute(old.getName(), Ontology.NOMINAL);
				for (String name : names.get(old.getName())) {
					attribute.getMapping().mapString(name);
				}
			} else {
				attribute = AttributeFactory.createAttribute(old.getName(), old.getValueType());
				if (old.getMapping() != null) {
					attribute.setMapping(old.getMapping().clone());
				}
			}
			oldAttributes.add(old);
			newAttributes.add(attribute);
			AttributeRole newRole = new AttributeRole(attribute);
			newRole.setSpecial(role.getSpecialName());
			roles.add(newRole);
		}
		MemoryExampleTable table = new MemoryExampleTable(newAttributes);
		for (Example example : exampleSet) {
			double[] values = new double[newAttributes.size()];
			for (int a = 0; a < values.length; a++) {
				double value = example.getValue(oldAttributes.get(a));
				double[] rangeBounds = bounds.get(oldAttributes.get(a).getName());
				values[a] = newAttributes.get(a).isNominal() && !oldAttributes.get(a).isNominal() && rangeBounds != null
						? rangeOf(rangeBounds, value) : value;
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		return new SimpleExampleSet(table, roles);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("DiscretizationModel");
		for (Map.Entry<String, String[]> entry : names.entrySet()) {
			result.append(System.lineSeparator()).append(entry.getKey()).append(": ").append(String.join(", ", entry.getValue()));
		}
		return result.toString();
	}
}
