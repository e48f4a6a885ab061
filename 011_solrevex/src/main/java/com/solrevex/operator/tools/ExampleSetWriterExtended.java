/*
 * Writes an incoming example set as a dense or sparse data file and builds its XML attribute
 * description, which leaves through an extra "aml" output port. write reads the parameters and
 * derives the data file path. It then has Dataset build the description, saving it when a
 * description file is named, takes a short name from the Source annotation, and writes the data if
 * requested. doWork delivers the stored description and name after the superclass work.
 */
package com.solrevex.operator.tools;

import com.solrevex.datasettools.Dataset;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.SparseFormatDataRowReader;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SimpleResultObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.io.Encoding;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Writes an ExampleSet to *.aml and *.dat files.
 * 
 */
public class ExampleSetWriterExtended extends AppendingExampleSetWriter {

	public static final String PARAMETER_EXAMPLE_SET_FILE = "example_set_file";
	public static final String PARAMETER_ATTRIBUTE_DESCRIPTION_FILE = "attribute_description_file";
	public static final String PARAMETER_FORMAT = "format";
	public static final String PARAMETER_ZIPPED = "zipped";
	public static final String PARAMETER_WRITE = "write";
	public static final String PARAMETER_RELATIVE = "relative";

	/**
	 * Holds one slot more than the sparse formats: index 0 is dense, and sparse format i sits at i
	 * + 1. With two sparse formats, for example, the array has three names.
	 */
	private static final String[] FORMAT_NAMES = new String[SparseFormatDataRowReader.FORMAT_NAMES.length + 1];

	static {
		FORMAT_NAMES[0] = "dense";
		for (int i = 0; i < SparseFormatDataRowReader.FORMAT_NAMES.length; i++) {
			FORMAT_NAMES[i + 1] = "sparse_" + SparseFormatDataRowReader.FORMAT_NAMES[i];
		}
	}

	private static final int DENSE_FORMAT = 0;

	/**
	 * Both start as empty strings. write replaces amlData on every call, but replaces dataName
	 * only when a Source annotation exists.
	 */
	private String amlData; // needed to put the AML through the port

	private String dataName;

	// delivers the AML of the ExampleSet/Dataset
	private OutputPort amlPort = getOutputPorts().createPort("aml");

	public ExampleSetWriterExtended(OperatorDescription description) {
		super(description);
		amlData = new String();
		dataName = new String();
	}

	@Override
	public void doWork() throws OperatorException {
		super.doWork();
		// The port carries whatever write last stored, so before any write it sends two empty
		// strings.
		amlPort.deliver(new SimpleResultObject(dataName, amlData));
	}

	@Override
	public ExampleSet write(ExampleSet eSet) throws OperatorException {
		boolean zipped = this.getParameterAsBoolean(PARAMETER_ZIPPED);
		boolean writeDataToFile = this.getParameterAsBoolean(PARAMETER_WRITE);
		boolean relative_path = this.getParameterAsBoolean(PARAMETER_RELATIVE);

		File dataFile;
		// A relative path is taken as the raw string, so File resolves it against the working
		// directory instead of going through getParameterAsFile.
		if (relative_path) {
			dataFile = new File(this.getParameterAsString(PARAMETER_EXAMPLE_SET_FILE));
		} else {
			dataFile = this.getParameterAsFile(PARAMETER_EXAMPLE_SET_FILE, true);
		}
		// TODO Debug message
		System.out.println("Datasource path is " + dataFile.getName());
		if (zipped) {
			// For "out.dat" this gives the absolute path ending in "out.dat.gz". The description's
			// default_source and the append check both see this .gz path.
			dataFile = new File(dataFile.getAbsolutePath() + ".gz");
		}

		String amlFileName = this.getParameterAsString(PARAMETER_ATTRIBUTE_DESCRIPTION_FILE);
		File attFile = (amlFileName == null || amlFileName.equals("")) ? null : new File(amlFileName);
		// TODO Debug message
		System.out.println(attFile != null ? "AML File source is " + attFile.getName() : "attFile path is empty");

		boolean append = shouldAppend(dataFile);
		Charset encoding = Encoding.getEncoding(this);

		// The description is built, and saved when a file is named, before any data is written. It
		// therefore exists even when the write parameter is false.
		boolean writeAmlToFile = (attFile != null);
		// When attFile is set, prepareAmlFile writes it, with the statistics.
		amlData = new Dataset(eSet).prepareAmlFile(writeAmlToFile ? attFile.getPath() : null, dataFile.getPath(),
				encoding, writeAmlToFile);

		String src = eSet.getAnnotations().get("Source");
		if (src != null) {
			// For "/data/iris.csv" this yields "iris.csv". With no slash, lastIndexOf returns -1
			// and the whole string is kept.
			dataName = src.substring(src.lastIndexOf("/") + 1);
		}

		try {
			int format = this.getParameterAsInt(PARAMETER_FORMAT);
			if (format == DENSE_FORMAT) {
				if (writeDataToFile) {
					getLogger().info("Writing example set in format '" + FORMAT_NAMES[format] + "'.");
					eSet.writeDataFile(dataFile, -2, true, zipped, append, encoding);
				}
			} else {// sparse formats
				if (writeDataToFile) {
					getLogger().info("Writing example set in format '" + FORMAT_NAMES[format] + "'.");
					// Shifts the category index back to SparseFormatDataRowReader numbering, so
					// format 2 becomes sparse index 1.
					eSet.writeSparseDataFile(dataFile, format - 1, -2, true, zipped, append, encoding);
				}
			}
		} catch (IOException e) {
			// With no description file the second part is empty, giving "path / ".
			String errorObjectMessage = dataFile + " / " + (writeAmlToFile ? attFile : "");
			throw new UserError(this, e, 303, new Object[] { errorObjectMessage, e.getMessage() });
		}
		return eSet;
	}

	@Override
	protected boolean supportsEncoding() {
		return true;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		// optional is false, so the data file is required, while the description file, given
		// !optional, is optional. The boolean parameters get false as their third argument.
		boolean optional = false;
		types.add(new ParameterTypeFile(PARAMETER_EXAMPLE_SET_FILE, "File to save the example set to.", "dat", optional));
		types.add(new ParameterTypeFile(PARAMETER_ATTRIBUTE_DESCRIPTION_FILE,
				"File to save the attribute descriptions to.", "aml", !optional));
		types.add(new ParameterTypeBoolean(PARAMETER_WRITE,
				"Indicates whether the data file should be written as a file.", optional));
		types.add(new ParameterTypeBoolean(PARAMETER_RELATIVE,
				"Indicates whether the path for the data file should be handled relative.", optional));
		types.add(new ParameterTypeBoolean(PARAMETER_ZIPPED,
				"Indicates if the data file content should be zipped.", optional));
		types.add(new ParameterTypeCategory(PARAMETER_FORMAT, "Format to use for output.", FORMAT_NAMES, DENSE_FORMAT));
		types.addAll(super.getParameterTypes());
		return types;
	}
}
