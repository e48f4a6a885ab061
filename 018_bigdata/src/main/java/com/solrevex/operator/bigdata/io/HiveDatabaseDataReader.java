/*
 * Runs a HiveQL query through HiveSqlRunner and turns the returned rows into a HiveExampleSet on
 * the output port. Host, Hive port and database come from a MastersNode. doWork sets up the runner
 * and then calls read. read builds one attribute per result column, with its type chosen by
 * valueType, and converts each row to doubles. close releases the result set and its statement
 * afterwards, whether reading worked or threw. The node set by setInternalEnclosingProcess, when
 * present, takes precedence over the operator's own enclosing node.
 */
package com.solrevex.operator.bigdata.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.runner.HiveSqlRunner;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the result of a HiveQL query into a HiveExampleSet, over the Hive connection of the
 * enclosing MastersNode (or of the one set by setInternalEnclosingProcess, for a reader that
 * another operator runs itself).
 */
public class HiveDatabaseDataReader extends Operator {

	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_DEFINE_QUERY = "define_query";

	/**
	 * Group 1 is the first run of word characters and dots after "from", matched in any case. For
	 * "select * from points where v1 > 150" it is "points"; for "FROM db.t" it is "db.t".
	 */
	private static final Pattern TABLE_NAME = Pattern.compile("\\bfrom\\s+([\\w.]+)", Pattern.CASE_INSENSITIVE);

	private final OutputPort output = getOutputPorts().createPort("output");

	private MastersNode enclosingMastersNode;

	public HiveDatabaseDataReader(OperatorDescription description) {
		super(description);
		// The port promises an example set whose columns stay unknown until the query has run.
		getTransformer().addRule(new GenerateNewMDRule(output, new ExampleSetMetaData()));
	}

	/** the MastersNode whose settings a reader outside any process uses */
	public void setInternalEnclosingProcess(MastersNode mastersNode) {
		this.enclosingMastersNode = mastersNode;
	}

	@Override
	public void doWork() throws OperatorException {
		MastersNode mn = enclosingMastersNode != null ? enclosingMastersNode : MastersNode.GetMastersNode(this);
		String query = getParameterAsString(PARAMETER_QUERY).trim();
		HiveSqlRunner runner = new HiveSqlRunner();
		runner.setHost(mn.getParameterAsString(MastersNode.PARAMETER_MASTERS_ADDRESS));
		runner.setHivePort(mn.getParameterAsString(MastersNode.PARAMETER_HIVE_PORT));
		runner.setHiveDatabase(mn.getParameterAsString(MastersNode.PARAMETER_HIVE_DEFAULT_DATABASE));
		runner.setUsername("");
		runner.setPassword("");
		runner.setSql(query);
		ResultSet rs = null;
		try {
			// run returns a plain Object, so its result is cast to ResultSet; if run throws, rs
			// stays null and close returns at once.
			rs = (ResultSet) runner.run();
			output.deliver(read(rs, query));
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			throw new OperatorException(e.getMessage() + ", sql:" + query, e);
		} finally {
			close(rs);
		}
	}

	private static void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		// The connection is ConnectionFactory's shared one, reused until disconnect(); it stays open.
		Statement st = null;
		try {
			st = rs.getStatement();
		} catch (SQLException e) {
			// statement not available
		}
		try {
			rs.close();
		} catch (SQLException e) {
			// already closed
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			// already closed
		}
	}

	private HiveExampleSet read(ResultSet rs, String query) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			// JDBC columns are numbered from 1, so column c becomes attribute c-1 in the list; the
			// row loop below uses c+1 for the same reason.
			attributes.add(AttributeFactory.createAttribute(md.getColumnName(c), valueType(md.getColumnType(c))));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		while (rs.next()) {
			double[] values = new double[attributes.size()];
			for (int c = 0; c < values.length; c++) {
				Attribute attribute = attributes.get(c);
				String text = rs.getString(c + 1);
				// A SQL null or the literal text "NULL" becomes NaN, the missing value, whatever
				// the column type.
				if (text == null || text.equals("NULL")) {
					values[c] = Double.NaN;
				} else if (attribute.isNominal()) {
					// For a nominal column, the stored double is the index the attribute's mapping
					// gives for the text.
					values[c] = attribute.getMapping().mapString(text);
				} else if (md.getColumnType(c + 1) == Types.TIMESTAMP) {
					values[c] = Timestamp.valueOf(text).getTime();
				} else {
					// Integer and real columns are parsed as text; non-numeric text throws
					// NumberFormatException, which doWork wraps.
					values[c] = Double.parseDouble(text);
				}
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		Attributes roles = new Attributes();
		for (Attribute attribute : attributes) {
			// Every column becomes a regular attribute; the result never has a label or an id
			// role.
			roles.addRegular(attribute);
		}
		Matcher m = TABLE_NAME.matcher(query);
		// When the query has no "from" clause, the whole query text stands in the table-name
		// field.
		return new HiveExampleSet(table, roles, m.find() ? m.group(1) : query, query);
	}

	private static int valueType(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				return Ontology.INTEGER;
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.REAL:
			case Types.DECIMAL:
				return Ontology.REAL;
			case Types.TIMESTAMP:
				return Ontology.DATE_TIME;
			// Every type not listed, for example VARCHAR, BOOLEAN or plain DATE, is read as
			// polynominal text.
			default:
				return Ontology.POLYNOMINAL;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The category offers the single choice "query", at default index 0.
		types.add(new ParameterTypeCategory(PARAMETER_DEFINE_QUERY, "How the query is defined.", new String[] { "query" }, 0, false));
		types.add(new ParameterTypeString(PARAMETER_QUERY, "The HiveQL query.", false, false));
		return types;
	}
}
