/*
 * Base for Hive operators that take an example set on one port and deliver a Hive example set on
 * another. The constructor requires example-set metadata on the input and passes it unchanged to
 * the output at design time. A subclass writes its result into a Hive table and then calls
 * rebuildExampleSet with that table's name. That method reads the table back through a
 * HiveDatabaseDataReader and records the name in a process macro. The output table parameter is
 * appended to the inherited parameter list.
 */
package com.solrevex.operator.bigdata.transformation;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.io.HiveDatabaseDataReader;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public abstract class BaseHiveDataTransformer extends Operator
{

	// some standard Parameters
	/**
	 * The parameter name for the output hive table of the transformation (blank for default).
	 */
	public static final String PARAMETER_OUTPUT_HIVE_TABLE = "output_hive_table";

	protected InputPort exampleSetInput = getInputPorts().createPort("example set");
	protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public BaseHiveDataTransformer(OperatorDescription description)
	{
		super(description);

		// Requires example-set metadata on the input port.
		exampleSetInput.addPrecondition(new SimplePrecondition(exampleSetInput, new ExampleSetMetaData()));

		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.EQUAL)
		{

			// Output metadata is exactly the input metadata, which matches the EQUAL set relation.
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData)
			{
				return metaData;
			}
		});
	}

	protected HiveExampleSet rebuildExampleSet(String resultTable) throws OperatorException, UserError
	{
		HiveDatabaseDataReader hiveDataReader = new HiveDatabaseDataReader(getOperatorDescription());
		// Selects the whole table; resultTable is concatenated as is, so it must already be a
		// usable Hive table name.
		hiveDataReader.setParameter("query", "select * from " + resultTable);
		hiveDataReader.setParameter("define_query", String.valueOf(0));

		// The reader is given the masters node found for this operator as its enclosing process
		// before doWork runs.
		hiveDataReader.setInternalEnclosingProcess(MastersNode.GetMastersNode(this));

		// rebuilding
		hiveDataReader.doWork();
		// The macro is set only after doWork returns, so a failing read leaves
		// last_hive_tablename_generated at its previous value.
		getProcess().getMacroHandler().addMacro("last_hive_tablename_generated", resultTable);

		// result delivering
		OutputPort output = hiveDataReader.getOutputPorts().getPortByName("output");
		// Returns whatever the reader's doWork placed on its output port, fetched as a
		// HiveExampleSet.
		return output.getData(HiveExampleSet.class);
	}

	@Override
	public List<ParameterType> getParameterTypes()
	{
		List<ParameterType> types = super.getParameterTypes();

		// The default is an empty string, and setExpert(false) keeps the parameter out of the
		// expert-only group.
		ParameterType type = new ParameterTypeString(PARAMETER_OUTPUT_HIVE_TABLE,
				"The resulting output hive table after this transformation (blank for default).", "", true);
		type.setExpert(false);
		types.add(type);

		return types;
	}

}
