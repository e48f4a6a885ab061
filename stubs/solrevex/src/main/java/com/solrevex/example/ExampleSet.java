// Stand-in for the SolreVex host core (not in this repository, served by no registry): a view of rows of a table through a set of attributes with roles.
package com.solrevex.example;

import java.util.Iterator;

import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;

public interface ExampleSet extends IOObject, Iterable<Example> {

	Attributes getAttributes();

	int size();

	Example getExample(int index);

	ExampleTable getExampleTable();

	Object clone();

	@Override
	Iterator<Example> iterator();

	default void recalculateAllAttributeStatistics() {
	}

	default void recalculateAttributeStatistics(Attribute attribute) {
	}

	/** "count" with a value: the number of examples with that (nominal) value of the attribute. */
	default double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter) {
		if (!Statistics.COUNT.equals(statisticsName)) {
			return getStatistics(attribute, statisticsName);
		}
		int count = 0;
		for (Example example : this) {
			if (!Double.isNaN(example.getValue(attribute)) && example.getValueAsString(attribute).equals(statisticsParameter)) {
				count++;
			}
		}
		return count;
	}

	/** "minimum", "maximum", "average", "sum" or "unknown" (count of missing values), computed on demand. */
	default double getStatistics(Attribute attribute, String statisticsName) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0;
		int known = 0, unknown = 0;
		for (Example example : this) {
			double value = example.getValue(attribute);
			if (Double.isNaN(value)) {
				unknown++;
				continue;
			}
			known++;
			sum += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		switch (statisticsName) {
			case "minimum":
				return min;
			case "maximum":
				return max;
			case "sum":
				return sum;
			case "average":
				return known == 0 ? Double.NaN : sum / known;
			case "unknown":
				return unknown;
			default:
				return Double.NaN;
		}
	}
}
