/*
 * Writes an incoming example set into a Hive table and outputs an example set built from that
 * table. The data goes through a temporary CSV file: write first has generateTempFile run an
 * internal CSV writer into a freshly named file, then builds a name and Hive type for every
 * attribute. It passes both, with the cluster address and ports from the MastersNode, to a
 * WriteToHiveDatabaseRunner, and finally deletes the temporary file. The column separator
 * parameter sets both the CSV separator and the runner's field delimiter, so the file and the
 * table definition agree.
 */
package com.solrevex.operator.bigdata.io;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.helpers.Util;
import com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner;
import com.solrevex.operator.io.CSVExampleSetWriter;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.jdbc.HiveDatabaseHandler;
import com.solrevex.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.tools.jdbc.connection.ConnectionProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * This Operator can write Hive Tables. The written table is returned as an Example Set.
 */
public class HiveDatabaseExampleSetWriter extends Operator implements ConnectionProvider {

	public static final String PARAMETER_OVERWRITE_MODE = "overwrite_mode";
	
	public static final String PARAMETER_TABLE_NAME = "table_name";
	
	public static final String PARAMETER_COLUMN_SEPARATOR = "column_separator";

	private InputPort inputPort = getInputPorts().createPort("example");
	private OutputPort outputPort = getOutputPorts().createPort("example");

	/**
	 * generateTempFile replaces this with a generated name before the runner reads it; write
	 * deletes whatever path this field holds when it finishes.
	 */
	private String temporaryCsvFile = "C:\\temp\\teste1.csv";

	public HiveDatabaseExampleSetWriter(OperatorDescription description) {
		super(description);

		// The precondition asks for example set meta data on the input, and the pass-through rule
		// copies that meta data to the output during meta data propagation.
		inputPort.addPrecondition(new SimplePrecondition(inputPort, new MetaData(ExampleSet.class)));
		getTransformer().addRule(new PassThroughRule(inputPort, outputPort, false));
	}

	@Override
	public final void doWork() throws OperatorException {
		ExampleSet ioobject = inputPort.getData(ExampleSet.class);
		ioobject = write(ioobject);
		outputPort.deliver(ioobject);
	}

	
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		try {
			// write the example set to a temporary csv file for the hive runner
			generateTempFile(exampleSet);
			MastersNode mn = MastersNode.GetMastersNode(this);
			String host = mn.getParameterAsString("master_address");
			String hivePort = mn.getParameterAsString("hive_port");
			String hdfsPort = mn.getParameterAsString("hdfs_port");
			String[][] metadataStructure = getHiveTableStructure(exampleSet);
			WriteToHiveDatabaseRunner hiveRunner = new WriteToHiveDatabaseRunner();
			hiveRunner.setFieldDelimiter(getParameterAsString(HiveDatabaseExampleSetWriter.PARAMETER_COLUMN_SEPARATOR));
			hiveRunner.setHdfsPort(hdfsPort);
			hiveRunner.setHost(host);
			hiveRunner.setInputPath(temporaryCsvFile);
			hiveRunner.setHivePort(hivePort);
			hiveRunner.setMetadata(metadataStructure);
			hiveRunner.setTableName(getParameterAsString(HiveDatabaseExampleSetWriter.PARAMETER_TABLE_NAME));
			hiveRunner.run();
			// The returned set is created from the named Hive table, not from the example set that
			// was passed in.
			return Util.createHiveExampleSet(this,getParameterAsString(HiveDatabaseExampleSetWriter.PARAMETER_TABLE_NAME));
		} catch (Exception e) {
			throw new OperatorException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the temporary CSV is removed after the upload
			// attempt.
			new File(temporaryCsvFile).delete();
		}
	}

	private void generateTempFile(ExampleSet exampleSet) throws Exception {
		CSVExampleSetWriter writer = new CSVExampleSetWriter(this.getOperatorDescription());
		// The generated name plus ".csv" is the path write later hands to the runner and then
		// deletes.
		this.temporaryCsvFile = Util.generateTempFileName() + ".csv";
		// The set is pushed straight onto the internal writer's first input port, so its doWork
		// can read it without being wired into a process.
		writer.getInputPorts().getPortByIndex(0).receive(exampleSet);
		writer.setParameter("csv_file", temporaryCsvFile);
		writer.setParameter("column_separator", this.getParameterAsString(HiveDatabaseExampleSetWriter.PARAMETER_COLUMN_SEPARATOR));
		// No header row and no quoting, so each line holds only the raw values split by the chosen
		// separator.
		writer.setParameter("write_attribute_names", "false");
		writer.setParameter("quote_nominal_values", "false");
		writer.doWork();
	}

	public String[][] getHiveTableStructure(ExampleSet exampleSet) throws Exception {		
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		// One row per attribute, special roles such as a label included, each row holding the
		// column name at index 0 and the Hive type at index 1; regular attributes "age" and "name"
		// plus a label "class" give a 3x2 array in iteration order.
		String[][] metadata = new String[exampleSet.getAttributes().allSize()][2]; 		
			int i = 0;
			while (roles.hasNext()){
				AttributeRole role = roles.next();
				String columnName = role.getAttribute().getName();
				String columnType = Util.getHiveDatabaseType(role);
				metadata[i][0] = columnName;
				metadata[i][1] = columnType;
				i++;				
			}	
		return metadata;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_OVERWRITE_MODE, "Hive only allows overwrite tzbles. Use join table operator to concat two table into a third table.",
				new String[] { "overwrite" },0,false));
		types.add(new ParameterTypeString(PARAMETER_TABLE_NAME,"The output table in hive database.",false,false));
		// The default separator is a single space.
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATOR,"The column separator string.", " ", true));
		return types;
	}
	
	@Override
	public ConnectionEntry getConnectionEntry() {
		// Connection details come from HiveDatabaseHandler for this operator.
		return HiveDatabaseHandler.getConnectionEntry(this);
	}
}
