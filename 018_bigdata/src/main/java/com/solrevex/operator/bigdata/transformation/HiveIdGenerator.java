package com.solrevex.operator.bigdata.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.helpers.Util;
import com.solrevex.operator.bigdata.runner.HiveIdGeneratorRunner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Arrays;
import java.util.List;

/**
 * Adds an id attribute to a Hive example set by creating a new table.
 */
public class HiveIdGenerator extends BaseHiveDataTransformer
{

	// some standard Parameters
	public static final String PARAMETER_ID_COLUMN_NAME = "id_column_name";
	public static final String PARAMETER_ID_GENERATOR_FUNCTION = "id_generator_function";
	public static final String PARAMETER_GENERATE_INDEX = "generate_index";
	public static final String PARAMETER_FORCE_RECREATION = "force_recreation";

	/**
	 * Kept as a field so the name chosen in doWork is the one used to find the column after the
	 * rebuild.
	 */
	private String idAttributeName;

	public HiveIdGenerator(OperatorDescription description)
	{
		super(description);
	}

	public void doWork() throws OperatorException
	{
		// generate a default instance
		HiveIdGeneratorRunner runner = new HiveIdGeneratorRunner();

		// wrapp all the code into a try/catch
		try
		{
			// loading and merging params
			runner = (HiveIdGeneratorRunner) Util.getRunner(this, runner);

			// load the input example set
			ExampleSet exampleSet = this.exampleSetInput.getData(ExampleSet.class);

			// if it's not an HiveExampleSet then abort.
			if (!(exampleSet instanceof HiveExampleSet))
			{
				throw new OperatorException(
						"Only HiveExampleSets are accepted as input. Use Write to Hive Database first.");
			}

			// If id attribute exists and no recreation is forced, this operator make no sense.
			// Return our input without any modifications.
			if (exampleSet.getAttributes().getId() != null && !getParameterAsBoolean(PARAMETER_FORCE_RECREATION))
			{
				// Already exist an ID, do nothing
				this.exampleSetOutput.deliver(exampleSet);
				// An existing id attribute short-circuits: the input is delivered as-is and no
				// table is created.
				return;
			}

			// random suffix for the default table name
			int randomOutputId = (int) (Math.random() * 10000);

			// get th resulting table
			String resultTable = getParameterAsString(PARAMETER_OUTPUT_HIVE_TABLE);

			// With a blank output parameter, the table is named after the HDFS file plus the
			// random suffix, e.g. "data" + 1234 gives "data1234".
			if (resultTable.equals(""))
				resultTable = ((HiveExampleSet) exampleSet).getHdfsFileName() + randomOutputId;

			this.idAttributeName = getParameterAsString(PARAMETER_ID_COLUMN_NAME);
			// A blank column name falls back to "id", which matches the parameter default.
			if (this.idAttributeName.equals(""))
				this.idAttributeName = "id";

			String idGeneratorFunction = getParameterAsString(PARAMETER_ID_GENERATOR_FUNCTION);

			// get the source query
			String originalQuery = ((HiveExampleSet) exampleSet).getOriginalHql().trim();

			// setup the id generator runner
			runner.setSourceTable(originalQuery);
			runner.setDestTable(resultTable);
			runner.setIdAttributeName(this.idAttributeName);
			runner.setIdGeneratorFunction(idGeneratorFunction);

			// execute the runner
			runner.run();

			// rebuilding
			HiveExampleSet result = rebuildExampleSet(resultTable);
			// The column is looked up by the same name given to the runner, then promoted to the
			// special id role.
			Attribute idAttribute = result.getAttributes().get(this.idAttributeName);

			result.getAttributes().setSpecialAttribute(idAttribute, "id");

			// result delivering
			this.exampleSetOutput.deliver(result);

		} catch (Exception e)
		{
			e.printStackTrace();

			// runner is assigned before the try, so its queries are available even when setup
			// fails.
			String queries = null;
			if (runner != null)
				queries = Arrays.toString(runner.getQueries());

			// throw the exception again
			throw new OperatorException(e.getMessage() + ", sql:" + queries, e);

		}

	}

	@Override
	public List<ParameterType> getParameterTypes()
	{
		List<ParameterType> types = super.getParameterTypes();

		// force_recreation
		ParameterType type = new ParameterTypeBoolean(PARAMETER_FORCE_RECREATION,
				"Forces the id recreation even if the attribute already exists", true, true);
		type.setExpert(false);
		// Each parameter is inserted at index 0, so the final order is id_column_name,
		// id_generator_function, force_recreation, then output_hive_table.
		types.add(0, type);

		// id_generator_function
		type = new ParameterTypeString(PARAMETER_ID_GENERATOR_FUNCTION,
				"A valid HIVE QL function that fill the new attribute.", "row_number(v1,v2,v3,v4)", false);
		type.setExpert(false);
		types.add(0, type);

		// id_column_name
		type = new ParameterTypeString(PARAMETER_ID_COLUMN_NAME, "The id column name.", "id", false);
		type.setExpert(false);
		types.add(0, type);

		return types;
	}

}
