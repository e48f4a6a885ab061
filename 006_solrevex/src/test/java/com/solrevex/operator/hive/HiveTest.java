/*
 * Tests HiveExampleSource, HiveConnection, HiveHandler, HiveObjectValueCellEditor and TableName
 * against a HiveStandIn served from CSV files in the temporary folder. start writes two tables and
 * starts the server on a free port. It then loads the plug-ins, registers the operator and
 * configurator itself, and adds a working connection named local and one named closed that points
 * at port 1. read writes a one-operator process using local and returns its first result, so each
 * table or query test supplies only its own parameters. The server runs until stop.
 */
package com.solrevex.operator.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.extension.hive.TableName;
import com.solrevex.gui.HiveObjectValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterTypeHiveTable;
import com.solrevex.operator.UserError;
import com.solrevex.stub.hive.HiveStandIn;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The plug-in's start is refused by its licence check; behind it, the operator, connection and handler talk to
 * the HiveServer2 stand-in on 127.0.0.1 as the plug-in registers them.
 */
class HiveTest {

	@TempDir
	static Path dir;
	static HiveStandIn server;
	static HiveConnection connection;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("data/sales"));
		// The header gives each column as name:type. Bob's amount is empty, and the table test
		// expects it back as NaN.
		Files.writeString(dir.resolve("data/sales/orders.csv"), "id:int,customer:string,amount:double,placed:timestamp\n"
				+ "1,Ann,12.5,2024-01-02 10:00:00\n2,Bob,,2024-01-03 11:30:00\n3,Ann,7.25,2024-01-05 09:15:00\n");
		// The tests expect the folders under data to be the databases and their files the tables:
		// default holds customers and sales holds orders.
		Files.createDirectories(dir.resolve("data/default"));
		Files.writeString(dir.resolve("data/default/customers.csv"), "name:string\nAnn\n");
		server = new HiveStandIn(dir.resolve("data").toFile());
		// Port 0 leaves the choice of port to startInBackground, which returns the port for the
		// connection settings.
		int port = server.startInBackground(0);
		SolreVex.loadPlugins(null);
		// as the plug-in's descriptor and initPlugin would register them
		OperatorService.registerOperator(new OperatorDescription("hive_example_source", HiveExampleSource.class));
		ConfigurationManager.getInstance().register(new HiveConfigurator());
		// The postfix auth=noSasl is appended to the JDBC URL, as the connection test shows for
		// the closed connection.
		connection = (HiveConnection) ConfigurationManager.getInstance().addConfigurable("hive", "local",
				Map.of(HiveConfigurator.PARAMETER_HIVE_HOST, "127.0.0.1", HiveConfigurator.PARAMETER_HIVE_PORT, "" + port,
						HiveConfigurator.PARAMETER_JDBC_POSTFIX, "auth=noSasl"));
		// Nothing is expected to answer on port 1, so this connection's test action fails.
		ConfigurationManager.getInstance().addConfigurable("hive", "closed",
				Map.of(HiveConfigurator.PARAMETER_HIVE_HOST, "127.0.0.1", HiveConfigurator.PARAMETER_HIVE_PORT, "1",
						HiveConfigurator.PARAMETER_JDBC_POSTFIX, "auth=noSasl"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static ExampleSet read(String parameters) throws Exception {
		// Every call overwrites the same p.xml and runs it from scratch.
		File file = dir.resolve("p.xml").toFile();
		Files.writeString(file.toPath(), "<process><operator name='H' class='hive_example_source'>"
				+ "<parameter key='connection' value='local'/>" + parameters + "</operator>"
				+ "<connect from_op='H' from_port='output' to_port='result 1'/></process>");
		return (ExampleSet) new Process(file).run().getElementAt(0);
	}

	@Test
	void theLicenceCheckRefusesThePluginsStart() {
		assertThrows(LinkageError.class, () -> Class.forName("com.solrevex.extension.PluginInitHiveConnector"));
	}

	@Test
	void tableModeReadsTheWholeTable() throws Exception {
		ExampleSet orders = read("<parameter key='database' value='sales'/><parameter key='table name' value='orders'/>");
		assertEquals(3, orders.size());
		Attribute amount = orders.getAttributes().get("amount");
		assertTrue(amount.isNumerical());
		assertEquals(12.5, orders.getExample(0).getValue(amount));
		assertTrue(Double.isNaN(orders.getExample(1).getValue(amount)));
		assertEquals("Ann", orders.getExample(2).getNominalValue(orders.getAttributes().get("customer")));
	}

	@Test
	void queryModeReadsTheQuerysColumnsUpToTheFetchSize() throws Exception {
		ExampleSet result = read("<parameter key='query mode' value='query'/>"
				+ "<parameter key='query' value='SELECT customer, id FROM sales.orders'/><parameter key='fetch size' value='2'/>");
		// Three rows match, but a fetch size of 2 caps the result at two. Only the two selected
		// columns come back, and the id column keeps its int type as INTEGER.
		assertEquals(2, result.size());
		assertEquals(2, result.getAttributes().size());
		assertEquals(Ontology.INTEGER, result.getAttributes().get("id").getValueType());
	}

	@Test
	void aFailingQueryIsAUserError() {
		assertThrows(UserError.class, () -> read("<parameter key='query mode' value='query'/>"
				+ "<parameter key='query' value='SELECT nothing FROM sales.orders'/>"));
	}

	@Test
	void theConnectionTestListsTheDatabasesOrSaysWhyNot() throws Exception {
		assertEquals(ActionResult.Result.SUCCESS, connection.getTestAction().doWork().getResult());
		HiveConnection closed = (HiveConnection) ConfigurationManager.getInstance().lookup("hive", "closed", null);
		ActionResult failure = closed.getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, failure.getResult());
		// The URL joins host and port after the hive2 scheme and appends the postfix after a slash
		// and semicolon.
		assertEquals("jdbc:hive2://127.0.0.1:1/;auth=noSasl", closed.getUrl());
	}

	@Test
	void theHandlerListsDatabasesTablesAndColumnTypes() throws Exception {
		// The handler holds its own connection; the finally block closes it even when an assertion
		// fails.
		HiveHandler hive = HiveHandler.getConnectedHiveHandler(null, connection);
		try {
			assertEquals(List.of("default", "sales"), hive.getDatabases());
			assertEquals(List.of("orders"), hive.getTables("sales"));
			List<Attribute> columns = hive.getAttributes(new TableName("orders", "sales", null));
			// Columns come back in file order: id integer, customer nominal, amount real, then
			// placed.
			assertEquals(4, columns.size());
			assertEquals(Ontology.INTEGER, columns.get(0).getValueType());
			assertEquals(Ontology.REAL, columns.get(2).getValueType());
			assertTrue(Ontology.ATTRIBUTE_VALUE_TYPE.isA(columns.get(1).getValueType(), Ontology.NOMINAL));
		} finally {
			hive.closeConnection();
		}
	}

	/**
	 * The combo box may fill after the editor is built. This helper polls every 100 ms, at most
	 * 100 times, until the size matches, then returns whatever the model holds, matched or not.
	 */
	private static List<String> items(JComboBox<?> combo, int size) throws InterruptedException {
		for (int wait = 0; wait < 100 && combo.getModel().getSize() != size; wait++) {
			Thread.sleep(100);
		}
		List<String> items = new ArrayList<>();
		for (int i = 0; i < combo.getModel().getSize(); i++) {
			items.add(String.valueOf(combo.getModel().getElementAt(i)));
		}
		return items;
	}

	@Test
	void theTableEditorListsTheTablesOfTheChosenDatabase() throws Exception {
		File file = dir.resolve("editor.xml").toFile();
		Files.writeString(file.toPath(), "<process><operator name='H' class='hive_example_source'>"
				+ "<parameter key='connection' value='local'/><parameter key='database' value='sales'/></operator></process>");
		Operator operator = new Process(file).getOperator("H");
		// The editor is built for the table name parameter type and bound to the operator, whose
		// database is sales.
		HiveObjectValueCellEditor editor = new HiveObjectValueCellEditor((ParameterTypeHiveTable) operator.getParameterType("table name"));
		editor.setOperator(operator);
		// The editor component is a panel whose first child is the combo box.
		JComboBox<?> combo = (JComboBox<?>) ((JPanel) editor.getTableCellEditorComponent(null, null, false, 0, 1)).getComponent(0);
		assertEquals(List.of("orders"), items(combo, 1));
		// the editor observes the database parameter
		operator.setParameter("database", "default");
		// The list keeps size 1 when it changes from orders to customers, so items returns at
		// once; this loop waits on the contents instead.
		for (int wait = 0; wait < 100 && !items(combo, 1).equals(List.of("customers")); wait++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("customers"), items(combo, 1));
	}

	@Test
	void tableNamesAreQuotedForHive() {
		assertEquals("`sales`.`orders`", new TableName("orders", "sales", null).toString());
		// A backtick inside a name is doubled, and a table with no database gets no qualifier.
		assertEquals("`a``b`", new TableName("a`b", null, null).toString());
		assertEquals(new TableName("t", "d", null), new TableName("t", "d", null));
		assertNull(new TableName("t", null, null).getDatabase());
	}
}
