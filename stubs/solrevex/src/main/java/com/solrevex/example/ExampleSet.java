// Stand-in for the SolreVex host core (not in this repository, served by no registry): a view of rows of a table through a set of attributes with roles.
package com.solrevex.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.SparseFormatDataRowReader;
import com.solrevex.operator.IOObject;

public interface ExampleSet extends IOObject, Iterable<Example> {

	Attributes getAttributes();

	int size();

	Example getExample(int index);

	ExampleTable getExampleTable();

	Object clone();

	/** The examples in index order. */
	@Override
	default Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new java.util.NoSuchElementException();
				}
				return getExample(next++);
			}
		};
	}

	/** One line per example in the dense form of Example.toDenseString; gzipped or appended when asked. */
	default void writeDataFile(File file, int fractionDigits, boolean quoteNominal, boolean zipped, boolean append,
			Charset encoding) throws IOException {
		try (PrintWriter out = writer(file, zipped, append, encoding)) {
			for (Example example : this) {
				out.println(example.toDenseString(fractionDigits, quoteNominal));
			}
		}
	}

	/**
	 * One line per example: "index:value" for each regular attribute that is not 0 (index from 1), the label
	 * placed as the format (SparseFormatDataRowReader) says.
	 */
	default void writeSparseDataFile(File file, int format, int fractionDigits, boolean quoteNominal, boolean zipped,
			boolean append, Charset encoding) throws IOException {
		Attribute label = getAttributes().getLabel();
		try (PrintWriter out = writer(file, zipped, append, encoding)) {
			for (Example example : this) {
				StringBuilder line = new StringBuilder();
				int index = 1;
				for (Attribute attribute : getAttributes()) {
					if (example.getValue(attribute) != 0) {
						line.append(line.length() > 0 ? " " : "").append(index).append(':')
								.append(example.valueText(attribute, fractionDigits, quoteNominal));
					}
					index++;
				}
				String labelText = label == null ? null : example.valueText(label, fractionDigits, quoteNominal);
				if (labelText != null && format == SparseFormatDataRowReader.FORMAT_XY) {
					line.append(line.length() > 0 ? " " : "").append(labelText);
				} else if (labelText != null && format == SparseFormatDataRowReader.FORMAT_YX) {
					line.insert(0, labelText + (line.length() > 0 ? " " : ""));
				} else if (labelText != null && format == SparseFormatDataRowReader.FORMAT_PREFIX) {
					line.insert(0, "l:" + labelText + (line.length() > 0 ? " " : ""));
				}
				out.println(line);
			}
		}
	}

	private static PrintWriter writer(File file, boolean zipped, boolean append, Charset encoding) throws IOException {
		OutputStream stream = new FileOutputStream(file, append);
		if (zipped) {
			stream = new GZIPOutputStream(stream);
		}
		return new PrintWriter(new OutputStreamWriter(stream, encoding));
	}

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

	/**
	 * "minimum", "maximum", "average", "sum", "variance" (of the sample) or "unknown" (count of missing values),
	 * computed on demand.
	 */
	default double getStatistics(Attribute attribute, String statisticsName) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0, squares = 0;
		int known = 0, unknown = 0;
		for (Example example : this) {
			double value = example.getValue(attribute);
			if (Double.isNaN(value)) {
				unknown++;
				continue;
			}
			known++;
			sum += value;
			squares += value * value;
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
			case "variance":
				return known < 2 ? Double.NaN : (squares - sum * sum / known) / (known - 1);
			case "unknown":
				return unknown;
			default:
				return Double.NaN;
		}
	}
}
