/*
 * Bulk-loads three text files that share a base path into three freshly created database tables
 * and reports the outcome. doWork takes the table name prefix either from a user parameter or from
 * the data-source file name. It builds the base path by stripping the file's four-character
 * extension. It then drops, creates and loads the tables <prefix>_1, <prefix>_2 and <prefix>_3
 * from <base>.1st, <base>.2st and <base>.3st in that order. Connection settings come from
 * DatabaseHandler's parameters. On an SQLException, the error message is delivered on the result
 * port instead of being thrown.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SimpleResultObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DatabaseStoreOperator extends Operator {

	private final static String PARAMETER_FILENAME = "data_source";
	private final static String PARAMETER_USERSPECIFIED = "user-specified_table_name_prefix";
	private final static String PARAMETER_NAMEPREFIX = "table_name_prefix";
	

	private OutputPort resultOutput = getOutputPorts().createPort("result");

	public DatabaseStoreOperator(OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(resultOutput, SimpleResultObject.class);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILENAME, "The name of the file from which the triples will be read.", "3st", false));
		types.add(new ParameterTypeBoolean(PARAMETER_USERSPECIFIED, "Indicates whether the name prefix of added tables is specified by the user.", false, false));
		ParameterType type = new ParameterTypeString(PARAMETER_NAMEPREFIX, "The name prefix of tables to be added to the specified database.", true, false);
		// The prefix parameter is shown and used only while the user-specified flag is true;
		// otherwise doWork ignores it.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USERSPECIFIED, true, true));
		types.add(type);
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	public void doWork() throws OperatorException {

		File file = getParameterAsFile(PARAMETER_FILENAME);

		String prefix;
		if (getParameterAsBoolean(PARAMETER_USERSPECIFIED)) {
			prefix = getParameterAsString(PARAMETER_NAMEPREFIX);
		} else {
			// Strips a four-character extension only when a dot sits exactly four characters from
			// the end: "triples.3st" becomes "triples", while "data.text" and "ab" are kept whole.
			prefix = file.getName();
			if (prefix.length() >= 4 && prefix.charAt(prefix.length() - 4) == '.')
				prefix = prefix.substring(0, prefix.length() - 4);
		}
		// escape backticks so the prefix stays inside the quoted table identifiers
		if (prefix != null)
			prefix = prefix.replace("`", "``");

		String filePath = file.getAbsolutePath();
		// The same stripping is applied to the absolute path, giving the base to which .1st, .2st
		// and .3st are appended.
		if (filePath.length() >= 4 && filePath.charAt(filePath.length() - 4) == '.')
			filePath = filePath.substring(0, filePath.length() - 4);
		// Backslashes are doubled before quotes are escaped, because in the reverse order the
		// backslash added before each quote would itself be doubled and leave the quote unescaped.
		// Example: C:\in\t.3st becomes the base C:\\in\\t.
		filePath = doubleBackslashes(filePath);
		// escape single quotes so the path stays inside the quoted string literal
		filePath = filePath.replace("'", "\\'");

		try {
			DatabaseHandler databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			try {
			Statement stmt = databaseHandler.createStatement(false);
			try {
			// Each table is dropped and recreated, so earlier contents under the same prefix are
			// lost.
			stmt.executeUpdate(String.format("DROP TABLE IF EXISTS `%s_1`", prefix));
			// Table 1 requires unique names; with IGNORE, lines whose id or name duplicates an
			// existing row are skipped instead of failing the load.
			stmt.executeUpdate(String.format("CREATE TABLE  `%s_1` (" + "`id` int(10) unsigned NOT NULL, "
					+ "`name` varchar(255) NOT NULL," + " PRIMARY KEY (`id`),"
					+ " UNIQUE KEY `Index_name` (`name`) USING BTREE)", prefix));
			// The Java "\r\n" puts real carriage-return and line-feed characters into the
			// statement, so input lines must end with that pair.
			stmt.executeUpdate(String.format(
					"LOAD DATA LOCAL INFILE '%s.1st' IGNORE INTO TABLE `%s_1` LINES TERMINATED BY '\r\n'", filePath,
					prefix));

			stmt.executeUpdate(String.format("DROP TABLE IF EXISTS `%s_2`", prefix));
			stmt.executeUpdate(String.format("CREATE TABLE  `%s_2` (" + "`id` int(10) unsigned NOT NULL, "
					+ "`type` int(10) unsigned NOT NULL, " + "`name` text," + " PRIMARY KEY (`id`))", prefix));
			stmt.executeUpdate(String.format(
					"LOAD DATA LOCAL INFILE '%s.2st' IGNORE INTO TABLE `%s_2` LINES TERMINATED BY '\r\n'", filePath,
					prefix));

			stmt.executeUpdate(String.format("DROP TABLE IF EXISTS `%s_3`", prefix));
			// The key spans all three ids, so repeated triples collapse to one row.
			stmt.executeUpdate(String.format("CREATE TABLE  `%s_3` (`role_id` int(10) unsigned NOT NULL, "
					+ "`source_id` int(10) unsigned NOT NULL, " + "`target_id` int(10) unsigned NOT NULL, "
					+ "PRIMARY KEY (`role_id`,`source_id`,`target_id`))", prefix));
			stmt.executeUpdate(String.format(
					"LOAD DATA LOCAL INFILE '%s.3st' IGNORE INTO TABLE `%s_3` LINES TERMINATED BY '\r\n'", filePath,
					prefix));

			} finally {
				// The statement is closed before the handler disconnects. The success message is
				// delivered only if all nine updates completed.
				stmt.close();
			}

			resultOutput.deliver((new SimpleResultObject(getName(), String.format(
					"Stored triples to tables %s_1, %s_2 and %s_3.", prefix, prefix, prefix))));

			} finally {
				databaseHandler.disconnect();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// The failure is reported through the result port with the exception message, and
			// doWork returns normally instead of throwing.
			resultOutput.deliver(new SimpleResultObject(getName(), e.getMessage()));
		}
	}

	/**
	 * Copies the path and replaces each backslash with two, so that string-literal escaping in the
	 * statements reads it back as a single backslash.
	 */
	private String doubleBackslashes(String filePath) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < filePath.length(); i++)
			strBuf.append((filePath.charAt(i) == '\\') ? "\\\\" : filePath.charAt(i));
		return strBuf.toString();
	}

}
