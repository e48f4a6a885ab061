package com.solrevex.tools.jdbc;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.runner.HiveSqlRunner;
import com.solrevex.tools.jdbc.connection.ConnectionEntry;

/**
 * The Hive connection an operator inside a MastersNode uses: jdbc:hive://master:hive_port/database.
 */
public class HiveDatabaseHandler {

	/** the entry from the enclosing MastersNode's settings; null outside one */
	public static ConnectionEntry getConnectionEntry(Operator operator) {
		try {
			MastersNode mn = MastersNode.GetMastersNode(operator);
			String url = "jdbc:hive://" + mn.getParameterAsString(MastersNode.PARAMETER_MASTERS_ADDRESS) + ":"
					+ mn.getParameterAsString(MastersNode.PARAMETER_HIVE_PORT) + "/"
					+ mn.getParameterAsString(MastersNode.PARAMETER_HIVE_DEFAULT_DATABASE);
			return new ConnectionEntry(mn.getName(), url, HiveSqlRunner.DRIVER_NAME, "", new char[0]);
		} catch (OperatorException e) {
			return null;
		}
	}
}
