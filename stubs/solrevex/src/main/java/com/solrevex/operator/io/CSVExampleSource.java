// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core CSV reader that feeds processes. The first row holds the names;
// a column whose values all parse as numbers is numeric (integer when all are whole), any other is nominal
// (binominal with at most two values, false mapped before true); with date_format set, a column whose values all parse with it is a
// date_time column holding epoch milliseconds. An empty cell or "?" is missing.
package com.solrevex.operator.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

public class CSVExampleSource extends Operator {

	public static final String PARAMETER_CSV_FILE = "csv_file";
	public static final String PARAMETER_COLUMN_SEPARATOR = "column_separator";
	public static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";
	public static final String PARAMETER_ID_ATTRIBUTE = "id_attribute";
	public static final String PARAMETER_DATE_FORMAT = "date_format";

	private final OutputPort output = getOutputPorts().createPort("output");

	public CSVExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(output, ExampleSet.class));
	}

	@Override
	public void doWork() throws OperatorException {
		File file = getParameterAsFile(PARAMETER_CSV_FILE);
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UserError(this, e, 301, file, e.getMessage());
		}
		lines.removeIf(line -> line.trim().isEmpty());
		if (lines.isEmpty()) {
			throw new UserError(this, 301, file, "the file is empty");
		}
		String separator = Pattern.quote(getParameterAsString(PARAMETER_COLUMN_SEPARATOR));
		String[] names = lines.get(0).split(separator, -1);
		List<String[]> cells = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] row = line.split(separator, -1);
			String[] fitted = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				fitted[i] = i < row.length ? row[i].trim() : "";
			}
			cells.add(fitted);
		}
		String datePattern = getParameterAsString(PARAMETER_DATE_FORMAT);
		SimpleDateFormat dateFormat = datePattern == null || datePattern.isEmpty() ? null : new SimpleDateFormat(datePattern);
		List<Attribute> attributes = new ArrayList<>();
		for (int column = 0; column < names.length; column++) {
			Set<String> values = distinctValues(cells, column);
			int type = dateFormat != null && allDates(values, dateFormat) ? Ontology.DATE_TIME : guessType(values);
			Attribute attribute = AttributeFactory.createAttribute(names[column].trim(), type);
			if (type == Ontology.BINOMINAL && Set.of("false", "true").containsAll(values)) {
				attribute.getMapping().mapString("false"); // false first: true is the positive value
			}
			attributes.add(attribute);
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (String[] row : cells) {
			double[] values = new double[names.length];
			for (int column = 0; column < names.length; column++) {
				Attribute attribute = attributes.get(column);
				String cell = row[column];
				values[column] = missing(cell) ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(cell)
						: attribute.isDateTime() ? date(cell, dateFormat) : Double.parseDouble(cell);
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		ExampleSet exampleSet = table.createExampleSet();
		exampleSet.getAnnotations().put("Source", file.getPath());
		setRole(exampleSet, PARAMETER_LABEL_ATTRIBUTE, "label");
		setRole(exampleSet, PARAMETER_ID_ATTRIBUTE, "id");
		output.deliver(exampleSet);
	}

	private void setRole(ExampleSet exampleSet, String parameter, String role) throws OperatorException {
		String name = getParameterAsString(parameter);
		if (name != null && !name.isEmpty()) {
			Attribute attribute = exampleSet.getAttributes().get(name);
			if (attribute == null) {
				throw new UserError(this, 205, parameter, ": no column is named '" + name + "'");
			}
			exampleSet.getAttributes().setSpecialAttribute(attribute, role);
		}
	}

	private static boolean missing(String cell) {
		return cell.isEmpty() || cell.equals("?");
	}

	/** The values of a column that are not missing, each once. */
	private static Set<String> distinctValues(List<String[]> cells, int column) {
		Set<String> values = new HashSet<>();
		for (String[] row : cells) {
			if (!missing(row[column])) {
				values.add(row[column]);
			}
		}
		return values;
	}

	private static boolean allDates(Set<String> values, SimpleDateFormat format) {
		for (String value : values) {
			if (Double.isNaN(date(value, format))) {
				return false;
			}
		}
		return !values.isEmpty();
	}

	private static double date(String cell, SimpleDateFormat format) {
		ParsePosition position = new ParsePosition(0);
		java.util.Date date = format.parse(cell, position);
		return date == null || position.getIndex() != cell.length() ? Double.NaN : date.getTime();
	}

	private static int guessType(Set<String> values) {
		boolean numeric = true, whole = true;
		for (String cell : values) {
			try {
				double value = Double.parseDouble(cell);
				whole &= value == Math.rint(value) && !cell.contains(".");
			} catch (NumberFormatException e) {
				numeric = false;
			}
		}
		if (numeric) {
			return whole ? Ontology.INTEGER : Ontology.REAL;
		}
		return values.size() <= 2 ? Ontology.BINOMINAL : Ontology.POLYNOMINAL;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_CSV_FILE, "The CSV file to read.", "csv", false));
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATOR, "The column separator.", ","));
		types.add(new ParameterTypeString(PARAMETER_LABEL_ATTRIBUTE, "The column that becomes the label.", true));
		types.add(new ParameterTypeString(PARAMETER_ID_ATTRIBUTE, "The column that becomes the id.", true));
		types.add(new ParameterTypeString(PARAMETER_DATE_FORMAT, "The date pattern of date_time columns (SimpleDateFormat); none when empty.", true));
		return types;
	}
}
