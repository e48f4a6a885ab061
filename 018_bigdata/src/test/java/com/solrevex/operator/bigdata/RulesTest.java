/*
 * Checks rules of the bigdata operators that hold without a running cluster: Hive column types
 * inferred from text and from attribute types, the exact HiveQL each runner builds, how centroid
 * values are read from a row, and the messages operators raise before they would connect. Plugins
 * are loaded once so operator keys used in the process XML resolve. The run helper nests an inner
 * fragment in a masters_node operator, so the check for an enclosing operator passes and later
 * checks are reached.
 */
package com.solrevex.operator.bigdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.helpers.Util;
import com.solrevex.operator.bigdata.runner.AppendHiveTablesRunner;
import com.solrevex.operator.bigdata.runner.HiveIdGeneratorRunner;
import com.solrevex.operator.bigdata.runner.MergeHiveTablesRunner;
import com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner;
import com.solrevex.operator.bigdata.runner.helpers.UtilRunner;
import com.solrevex.tools.Ontology;

/** Rules and error paths the jobs rest on; no cluster needed. */
class RulesTest {

	/**
	 * JUnit creates a fresh directory for each test, so the process and data files written into it
	 * do not outlive the test.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void plugins() {
		// Runs once before any test so that operator keys such as write_to_hdfs, read_csv and
		// k_means can be instantiated from XML.
		SolreVex.loadPlugins(null);
	}

	@Test
	void hiveColumnTypesFromTextAndFromAttributes() {
		// The inferred type widens with the value: 12345678901 exceeds the int maximum 2147483647
		// and is expected as BIGINT, a decimal point gives FLOAT, TRUE gives BOOLEAN and anything
		// else STRING.
		assertEquals("INT", UtilRunner.determineHiveTypeInString("12"));
		assertEquals("BIGINT", UtilRunner.determineHiveTypeInString("12345678901"));
		assertEquals("FLOAT", UtilRunner.determineHiveTypeInString("1.5"));
		assertEquals("BOOLEAN", UtilRunner.determineHiveTypeInString("TRUE"));
		assertEquals("STRING", UtilRunner.determineHiveTypeInString("ann"));
		// All three nominal kinds are expected to map to STRING.
		for (int type : new int[] { Ontology.NOMINAL, Ontology.BINOMINAL, Ontology.POLYNOMINAL }) {
			assertEquals("STRING", Util.getHiveDatabaseType(new AttributeRole(AttributeFactory.createAttribute("a", type))));
		}
		assertEquals("INT", Util.getHiveDatabaseType(new AttributeRole(AttributeFactory.createAttribute("a", Ontology.INTEGER))));
	}

	@Test
	void queriesOfTheHiveRunners() {
		// The merge runner is expected to emit exactly two statements in order: drop the
		// destination if present, then create it from a union all of both sources.
		MergeHiveTablesRunner merge = new MergeHiveTablesRunner();
		merge.setSourceTable1("t1");
		merge.setSourceTable2("t2");
		merge.setDestTable("d");
		assertArrayEquals(new String[] { "DROP TABLE IF EXISTS d",
				"CREATE TABLE d AS select * from (select * from t1 union all select * from t2) merged" }, merge.getQueries());

		HiveIdGeneratorRunner ids = new HiveIdGeneratorRunner();
		ids.setSourceTable("t1");
		ids.setDestTable("d");
		// With a plain table name as source, the id column is prepended to all source columns with
		// "*".
		assertEquals("CREATE TABLE d ROW FORMAT DELIMITED FIELDS TERMINATED BY ' ' LINES TERMINATED BY '\n' AS "
				+ "select row_number(v1,v2,v3) as id, * from t1", ids.getQueries()[1]);
		// When the source is a query, its select list is expected to follow the id column in place
		// of "*"; the regex removes everything up to " AS ", so only the select part is compared.
		ids.setSourceTable("select a from t1");
		assertEquals("select row_number(v1,v2,v3) as id, a from t1", ids.getQueries()[1].replaceAll("(?s).* AS ", ""));

		AppendHiveTablesRunner append = new AppendHiveTablesRunner();
		append.setDestTable("d");
		append.setSourceTable1("t1");
		// The expected text has two spaces before select; the next assertion applies the same
		// splice rule to a query source.
		assertEquals("insert into table d  select * from t1", append.getQueries()[0]);
		append.setSourceTable1("select a from t1");
		assertEquals("insert into table d  select a from t1", append.getQueries()[0]);
	}

	@Test
	void tableStructureSplitsOnTheDelimiterAsWritten() throws Exception {
		// One line of three fields is enough for the runner to infer one column type per field.
		Path data = dir.resolve("piped.txt");
		Files.writeString(data, "1|2.5|ann\n");
		WriteToHiveDatabaseRunner load = new WriteToHiveDatabaseRunner();
		load.setInputPath(data.toString());
		load.setTableName("t");
		load.setFieldDelimiter("|");
		// The three fields are expected to be split on the literal "|", named v1 to v3 and typed
		// as in the first test: 1 as INT, 2.5 as FLOAT, ann as STRING.
		assertEquals("CREATE TABLE t(v1 INT,v2 FLOAT,v3 STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY '|'", load.getQueries()[1]);
	}

	@Test
	void centroidValuesLeaveOutTheIdColumn() throws Exception {
		Attribute id = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		MemoryExampleTable table = new MemoryExampleTable(id, x, y);
		table.addDataRow(new DoubleArrayDataRow(new double[] { 1, 2, 3 }));
		ExampleSet set = table.createExampleSet();
		// Giving id a special role is what makes it count as the id column; the list holds 7.0 for
		// id followed by the values for x and y, and only 2.5 and 3.5 are expected back.
		set.getAttributes().setSpecialAttribute(id, "id");
		assertArrayEquals(new double[] { 2.5, 3.5 }, Util.getAsDoubleArray(set, new ArrayList<>(List.of(7.0, 2.5, 3.5))));
	}

	/**
	 * The file is overwritten on every call, so each call runs only its own fragment.
	 */
	private void run(String inner) throws Exception {
		File file = dir.resolve("p.xml").toFile();
		Files.writeString(file.toPath(), "<process><operator name='M' class='masters_node'><process>" + inner
				+ "</process></operator></process>");
		new Process(file).run();
	}

	@Test
	void errorPathsBeforeAnyConnection() throws Exception {
		File file = dir.resolve("alone.xml").toFile();
		Files.writeString(file.toPath(), "<process><operator name='W' class='write_to_hdfs'>"
				+ "<parameter key='local_file' value='" + file + "'/><parameter key='remote_file' value='/x'/></operator></process>");
		// write_to_hdfs at top level has no enclosing masters_node, so the run is expected to fail
		// on that check alone.
		OperatorException outside = assertThrows(OperatorException.class, () -> new Process(file).run());
		assertEquals("Error: No MastersNode operator enclosing the current operator", outside.getMessage());

		// The local file exists here (it is the process file itself), so the relative remote path
		// is the only failing condition.
		OperatorException relative = assertThrows(OperatorException.class, () -> run("<operator name='W' class='write_to_hdfs'>"
				+ "<parameter key='local_file' value='" + file + "'/><parameter key='remote_file' value='x'/></operator>"));
		assertEquals("Remote file must start with /", relative.getMessage());
		OperatorException missing = assertThrows(OperatorException.class, () -> run("<operator name='W' class='write_to_hdfs'>"
				+ "<parameter key='local_file' value='" + dir.resolve("none") + "'/><parameter key='remote_file' value='/x'/></operator>"));
		assertEquals("File " + dir.resolve("none") + " does not exist.", missing.getMessage());

		Files.writeString(dir.resolve("d.csv"), "x,y\n1,2\n");
		// k_means is fed by read_csv with an ordinary example set, which it is expected to refuse.
		OperatorException notHive = assertThrows(OperatorException.class, () -> run("<operator name='C' class='read_csv'>"
				+ "<parameter key='csv_file' value='" + dir.resolve("d.csv") + "'/></operator><operator name='K' class='k_means'/>"
				+ "<connect from_op='C' from_port='output' to_op='K' to_port='example set'/>"));
		assertEquals("Only HiveExampleSets are accepted as input.", notHive.getMessage());
	}
}
