/*
 * Runs an AppendHiveTablesRunner from a source into the output Hive table and delivers that table
 * as a Hive example set. doWork takes the source from the connected input's HQL when one is
 * connected, and otherwise from the source_table parameter. It configures the runner with the
 * master address and Hive port from the masters node, and runs it. It then rebuilds the result
 * through rebuildExampleSet. Any exception is rethrown as an OperatorException whose message lists
 * the runner's queries.
 */
package com.solrevex.operator.bigdata.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.runner.AppendHiveTablesRunner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Arrays;
import java.util.List;

public class HiveAppendTable extends BaseHiveDataTransformer
{

	public static final String PARAMETER_SOURCE_TABLE = "source_table";
	public static final String PARAMETER_DEST_TABLE = "table_dest";

	public HiveAppendTable(OperatorDescription description)
	{
		super(description);
	}

	public void doWork() throws OperatorException
	{
		AppendHiveTablesRunner appendHiveTablesRunner = null;

		// wrapp all the code into a try/catch
		try
		{

			// get the table name
			String sourceTable;
			// A non-Hive example set is rejected outright; only a null result from getData falls
			// back to the source_table parameter.
			ExampleSet exampleSet = this.exampleSetInput.getData(ExampleSet.class);
			if (exampleSet != null)
			{
				if (!(exampleSet instanceof HiveExampleSet))
				{
					throw new OperatorException(
							"Only HiveExampleSets are accepted as input. Use Write to Hive Database first.");
				}
				// The input set's original HQL, trimmed, becomes the runner's first source.
				sourceTable = ((HiveExampleSet) exampleSet).getOriginalHql().trim();

			}
			else
			{
				sourceTable = getParameterAsString(PARAMETER_SOURCE_TABLE);
			}

			// connection settings from the masters node
			MastersNode mastersNode = MastersNode.GetMastersNode(this);
			String host = mastersNode.getParameterAsString("master_address");
			String hivePort = mastersNode.getParameterAsString("hive_port");
			mastersNode.getParameterAsString("hive_default_database");

			// get th resulting table
			String resultTable = getParameterAsString(BaseHiveDataTransformer.PARAMETER_OUTPUT_HIVE_TABLE);

			appendHiveTablesRunner = new AppendHiveTablesRunner();

			// setup the append table runner
			appendHiveTablesRunner.setHost(host);
			appendHiveTablesRunner.setHivePort(hivePort);
			appendHiveTablesRunner.setUsername("");
			appendHiveTablesRunner.setPassword("");
			appendHiveTablesRunner.setSourceTable1(sourceTable);
			appendHiveTablesRunner.setDestTable(resultTable);

			// execute the runner
			appendHiveTablesRunner.run();

			// rebuilding
			HiveExampleSet result = rebuildExampleSet(resultTable);

			// result delivering
			this.exampleSetOutput.deliver(result);

		} catch (Exception e)
		{
			e.printStackTrace();

			// The runner is still null when the failure happens before it is built, for example on
			// a non-Hive input, so the message then ends with sql:null.
			String queries = null;
			if (appendHiveTablesRunner != null)
				queries = Arrays.toString(appendHiveTablesRunner.getQueries());

			// throw the exception again
			throw new OperatorException(e.getMessage() + ", sql:" + queries, e);

		}

	}

	public String[] getQueries(HiveExampleSet resultingTable)
	{
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes()
	{
		List<ParameterType> types = super.getParameterTypes();

		// some more params
		ParameterType type = new ParameterTypeString(
				HiveAppendTable.PARAMETER_SOURCE_TABLE,
				"The source table to insert. This parameter only will be used if there's no exampleset as input.",
				true, false);
		type.setExpert(false);
		// Inserted at index 0 so source_table is listed ahead of the inherited output_hive_table
		// parameter.
		types.add(0, type);

		return types;
	}

}
