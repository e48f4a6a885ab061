// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core CSV writer: one line per example, all attributes (special ones included) in the
// order of the set's attribute roles; the names as first line and quotes around nominal values when asked.
package com.solrevex.operator.io;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;

public class CSVExampleSetWriter extends Operator {

	private final InputPort input = getInputPorts().createPort("input");
	private final OutputPort through = getOutputPorts().createPort("through");

	public CSVExampleSetWriter(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		File file = getParameterAsFile("csv_file");
		String separator = getParameterAsString("column_separator");
		boolean quote = getParameterAsBoolean("quote_nominal_values");
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles(); roles.hasNext();) {
			attributes.add(roles.next().getAttribute());
		}
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			if (getParameterAsBoolean("write_attribute_names")) {
				List<String> names = new ArrayList<>();
				for (Attribute attribute : attributes) {
					names.add(attribute.getName());
				}
				out.print(String.join(separator, names) + "\n");
			}
			for (Example example : exampleSet) {
				List<String> cells = new ArrayList<>();
				for (Attribute attribute : attributes) {
					String value = example.getValueAsString(attribute);
					cells.add(quote && attribute.isNominal() ? "\"" + value + "\"" : value);
				}
				out.print(String.join(separator, cells) + "\n");
			}
		} catch (IOException e) {
			throw new UserError(this, e, 303, file, e.getMessage());
		}
		through.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile("csv_file", "The file to write.", "csv", false));
		types.add(new ParameterTypeString("column_separator", "The column separator.", ";"));
		types.add(new ParameterTypeBoolean("write_attribute_names", "Writes the names as first line.", true));
		types.add(new ParameterTypeBoolean("quote_nominal_values", "Quotes nominal values.", true));
		return types;
	}
}
