/*
 * Loads a local text file into a Hive table and outputs an example set built from that table.
 * doWork takes the FileObject from the file port and passes it to write. write reads the master
 * address and the Hive and HDFS ports from the MastersNode. It configures a
 * WriteToHiveDatabaseRunner with the file's absolute path, the separator, the header-row flag and
 * the table name, runs it, and then builds the result from the table. No column structure is given
 * to the runner here; only the header-row flag describes the file's layout.
 */
package com.solrevex.operator.bigdata.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.helpers.Util;
import com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.jdbc.HiveDatabaseHandler;
import com.solrevex.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.tools.jdbc.connection.ConnectionProvider;

import java.util.List;

/**
 * This Operator can write Hive Tables from a file. The written table is returned as an Example Set.
 */
public class HiveDatabaseFileWriter extends Operator implements ConnectionProvider {

	public static final String PARAMETER_OVERWRITE_MODE = "overwrite_mode";
	
	public static final String PARAMETER_TABLE_NAME = "table_name";
	
	public static final String PARAMETER_COLUMN_SEPARATOR = "column_separator";
	
	public static final String PARAMETER_FIRST_LINE_HAS_COLUMN_NAMES = "first_row_as_names";

	/**
	 * The port is typed to FileObject, so it accepts only file objects.
	 */
	public InputPort fileInputPort = getInputPorts().createPort("file",FileObject.class);
	private OutputPort outputPort = getOutputPorts().createPort("example");


	public HiveDatabaseFileWriter(OperatorDescription description) {
		super(description);

		// The example port advertises example set meta data, as it delivers an example set.
		getTransformer().addGenerationRule(outputPort, ExampleSet.class);
	}

	@Override
	public final void doWork() throws OperatorException {
		FileObject ioobject = fileInputPort.getData(FileObject.class);		
		ExampleSet exampleSet = write(ioobject);

		outputPort.deliver(exampleSet);
	}
	
	public ExampleSet write(FileObject fileObject ) throws OperatorException {
		try {		
			MastersNode mn = MastersNode.GetMastersNode(this);
			String host= mn.getParameterAsString("master_address");
			String hivePort= mn.getParameterAsString("hive_port");
			String hdfsPort= mn.getParameterAsString("hdfs_port");

			WriteToHiveDatabaseRunner hiveRunner= new WriteToHiveDatabaseRunner();
			hiveRunner.setFieldDelimiter(getParameterAsString(HiveDatabaseFileWriter.PARAMETER_COLUMN_SEPARATOR));
			hiveRunner.setHdfsPort(hdfsPort);
			hiveRunner.setHost(host);
			// The absolute path keeps the runner's input independent of the working directory.
			hiveRunner.setInputPath(fileObject.getFile().getAbsolutePath());
			hiveRunner.setHivePort(hivePort);
			// Defaults to false, so the first line is treated as data unless the option is set.
			hiveRunner.setFirstLineWithColumnNames(getParameterAsBoolean(HiveDatabaseFileWriter.PARAMETER_FIRST_LINE_HAS_COLUMN_NAMES));
			hiveRunner.setTableName(getParameterAsString(HiveDatabaseFileWriter.PARAMETER_TABLE_NAME));
			hiveRunner.run();

			// The result is read back from the named table after the run.
			return Util.createHiveExampleSet(this, getParameterAsString(HiveDatabaseFileWriter.PARAMETER_TABLE_NAME));
		} catch (Exception e) {
			// Any failure, including the MastersNode lookup, is wrapped with its cause kept.
			throw new OperatorException(e.getMessage(), e);
		}
	}	

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// A category with the single choice "overwrite" at index 0, so this is the only mode
		// offered.
		types.add(new ParameterTypeCategory(PARAMETER_OVERWRITE_MODE, "Hive only allows overwrite tzbles. Use join table operator to concat two table into a third table.", new String[] { "overwrite" }, 0, false));
		types.add(new ParameterTypeString(PARAMETER_TABLE_NAME,"The output table in hive database.",false,false));
		types.add(new ParameterTypeBoolean(PARAMETER_FIRST_LINE_HAS_COLUMN_NAMES, "Defines if the the first line in the text file has column names.", false, false));
		// The default is a single space, which becomes the runner's field delimiter.
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATOR,"The column separator string.", " ", true));
		return types;
	}
	
	@Override
	public ConnectionEntry getConnectionEntry() {
		// Connection details come from HiveDatabaseHandler for this operator.
		return HiveDatabaseHandler.getConnectionEntry(this);
	}
}
