/*
 * Runs the first-generation Salesforce reader, writer, updater and remover against a
 * SalesforceStandIn started fresh for each test. It also covers the connection's test and cache
 * actions, the query dialog's controller and the object suggestions. Setup defines Account and
 * Contact, inserts two accounts and three contacts (Smith and Stone under Acme, Young without one)
 * and defines the connection "sf". Write-side tests count Contact records from three, so an
 * unchanged count shows an operator stopped before storing anything. One test registers the second
 * generation's connection configurator and puts the first one back afterwards.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.gui.dialog.salesforce.SalesForceQueryController;
import com.solrevex.gui.dialog.salesforce.SalesForceQueryDialog;
import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.license.LicenseViolationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.salesforce.SalesForceConnection;
import com.solrevex.operator.salesforce.SalesForceReader;
import com.solrevex.operator.salesforce.SalesforceObjectSuggestionProvider;
import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.ComparisonOperator;
import com.solrevex.operator.salesforce.soql.OrderBy;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.operator.salesforce.soql.SortingOrder;
import com.solrevex.stubs.cloud.SalesforceStandIn;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;

/** The Salesforce operators of the first generation against the SOAP stand-in on 127.0.0.1. */
class SalesforceTest {

	/**
	 * Replaced before every test by start, so inserts and deletes never carry over into the next
	 * test.
	 */
	private SalesforceStandIn salesforce;
	private String acme;
	private String ann;

	@BeforeEach
	void start() throws Exception {
		// Login succeeds with password "pw" and security token "TOKEN" given separately, so the
		// connection sends them joined in this order.
		salesforce = new SalesforceStandIn("me@example.org", "pw" + "TOKEN");
		// Each field is name:type; the writer tests show a Contact without the "!"-marked LastName
		// being refused.
		salesforce.define("Account", "Name:xsd:string!", "Industry:xsd:string");
		salesforce.define("Contact", "FirstName:xsd:string", "LastName:xsd:string!", "AccountId:tns:ID", "Score:xsd:double");
		acme = salesforce.insert("Account", Map.of("Name", "Acme", "Industry", "Tools"));
		salesforce.insert("Account", Map.of("Name", "Globex"));
		// acme and ann keep the ids the server assigned, for the relationship, the reader check
		// and the update and delete tests.
		ann = salesforce.insert("Contact", Map.of("FirstName", "Ann", "LastName", "Smith", "AccountId", acme, "Score", "1.5"));
		salesforce.insert("Contact", Map.of("FirstName", "Bob", "LastName", "Stone", "AccountId", acme, "Score", "2"));
		salesforce.insert("Contact", Map.of("LastName", "Young", "Score", "3.25"));
		connection("sf", "pw");
	}

	@AfterEach
	void stop() {
		salesforce.close();
	}

	/**
	 * Only the password varies between calls, so ("wrong", "guess") gives a connection whose login
	 * fails.
	 */
	private void connection(String name, String password) throws Exception {
		CloudTestSupport.connection("cloud-salesforce", name, Map.of("username", "me@example.org", "password", password,
				"security_token", "TOKEN", "url", salesforce.url()));
	}

	private static SalesForceReader reader(String query) throws Exception {
		SalesForceReader reader = CloudTestSupport.operator("sales_force_reader");
		reader.setParameter("connection", "sf");
		reader.setParameter("query", query);
		return reader;
	}

	/**
	 * Reads a column as strings in example order, so the result compares directly with a list of
	 * expected values.
	 */
	private static List<String> column(ExampleSet set, String name) {
		Attribute attribute = set.getAttributes().get(name);
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getValueAsString(attribute));
		}
		return values;
	}

	@Test
	void readerPagesThroughTheResultAndFlattensRelationships() throws Exception {
		SalesForceReader reader = reader("SELECT Id, FirstName, LastName, Account.Name, Score FROM Contact ORDER BY LastName");
		reader.setParameter("batch_size", "2");
		// batch_size 2 makes the three contacts arrive in two pages, so a size of 3 shows the
		// reader follows on to the next page.
		ExampleSet contacts = reader.createExampleSet();

		assertEquals(3, contacts.size());
		assertEquals(List.of("Smith", "Stone", "Young"), column(contacts, "LastName"));
		// Relationship fields are flattened with an underscore: Account.Name becomes Account_Name,
		// and Smith, the first row, belongs to Acme.
		assertEquals("Acme", column(contacts, "Account_Name").get(0));
		assertEquals(ann, column(contacts, "Id").get(0));
		// The Id column becomes the id special attribute, and the xsd:double field becomes REAL,
		// so Young's 3.25 stays a number.
		assertEquals(contacts.getAttributes().get("Id"), contacts.getAttributes().getId());
		assertEquals(Ontology.REAL, contacts.getAttributes().get("Score").getValueType());
		assertEquals(3.25, contacts.getExample(2).getValue(contacts.getAttributes().get("Score")));
	}

	@Test
	void metaDataNamesRelationshipFieldsAsTheDataDoes() throws Exception {
		ExampleSetMetaData metaData = (ExampleSetMetaData) reader("SELECT FirstName, Account.Name FROM Contact")
				.getGeneratedMetaData();
		// The meta data keeps the selected fields in order, flattens Account.Name as the data
		// does, and adds Id at the end although the query never selected it.
		assertEquals(List.of("FirstName", "Account_Name", "Id"),
				metaData.getAllAttributes().stream().map(AttributeMetaData::getName).collect(Collectors.toList()));
	}

	@Test
	void countQueryGivesOneAggregationValue() throws Exception {
		// Only Smith and Stone start with S, so the single aggregation value is 2.
		ExampleSet count = reader("SELECT COUNT() FROM Contact WHERE LastName LIKE 'S%'").createExampleSet();
		assertEquals(1, count.size());
		assertEquals(2.0, count.getExample(0).getValue(count.getAttributes().get("aggregation")));
	}

	@Test
	void subqueryResultsBecomeOneJsonArray() throws Exception {
		ExampleSet accounts = reader("SELECT Name, (SELECT LastName FROM Contacts) FROM Account WHERE Name = 'Acme'")
				.createExampleSet();
		// Acme's Contacts subquery arrives as one JSON array string, with one object per child
		// holding only the selected field.
		assertEquals("[{\"LastName\":\"Smith\"},{\"LastName\":\"Stone\"}]", column(accounts, "Contacts").get(0));
	}

	@Test
	void malformedQueryEndsInTheUserErrorWithTheGrammarsMessage() throws Exception {
		// The server answers MALFORMED_QUERY; the reader wraps it in the read_connection_error
		// UserError and keeps the server's fault as the cause.
		UserError error = assertThrows(UserError.class, () -> reader("SELECT Name FROM").createExampleSet());
		assertEquals("salesforce.read_connection_error", error.getErrorKey());
		assertTrue(String.valueOf(error.getCause()).contains("MALFORMED_QUERY"), String.valueOf(error.getCause()));
	}

	/**
	 * Each row gets FirstName "New", Score 7 and the given LastName; a null last name becomes a
	 * missing value, and the writer tests show the server refusing that row.
	 */
	private static ExampleSet contactsToWrite(String... lastNames) {
		Attribute first = AttributeFactory.createAttribute("FirstName", Ontology.NOMINAL);
		Attribute last = AttributeFactory.createAttribute("LastName", Ontology.NOMINAL);
		Attribute score = AttributeFactory.createAttribute("Score", Ontology.REAL);
		MemoryExampleTable table = new MemoryExampleTable(first, last, score);
		for (String lastName : lastNames) {
			table.addDataRow(new DoubleArrayDataRow(new double[] { first.getMapping().mapString("New"),
					lastName == null ? Double.NaN : last.getMapping().mapString(lastName), 7 }));
		}
		return table.createExampleSet();
	}

	@Test
	void writerCreatesRecordsAndAddsTheirIds() throws Exception {
		Operator writer = CloudTestSupport.operator("sales_force_writer");
		writer.setParameter("connection", "sf");
		writer.setParameter("object_name", "Contact");
		ExampleSet written = ((com.solrevex.operator.io.AbstractExampleSetWriter) writer).write(contactsToWrite("Lee", "Moss"));

		// The written set gains a record_id column of the new ids, made the id attribute, in row
		// order, so the second id is Moss's record.
		List<String> ids = column(written, "record_id");
		assertEquals(written.getAttributes().get("record_id"), written.getAttributes().getId());
		// Three seeded contacts plus the two written.
		assertEquals(5, salesforce.records("Contact").size());
		assertEquals("Moss", salesforce.records("Contact").stream().filter(r -> r.get("Id").equals(ids.get(1))).findFirst()
				.get().get("LastName"));
	}

	@Test
	void writerStopsAtAnInvalidRowUnlessAskedToSkipIt() throws Exception {
		Operator writer = CloudTestSupport.operator("sales_force_writer");
		writer.setParameter("connection", "sf");
		writer.setParameter("object_name", "Contact");
		UserError error = assertThrows(UserError.class,
				() -> ((com.solrevex.operator.io.AbstractExampleSetWriter) writer).write(contactsToWrite("Lee", null)));
		// The invalid second row fails the whole write, and the count stays at three, so Lee was
		// not stored either.
		assertEquals("salesforce.write_error", error.getErrorKey());
		assertEquals(3, salesforce.records("Contact").size());

		writer.setParameter("skip_invalid_rows", "true");
		// With skipping on, only Lee is stored (four records), and the skipped row's id is
		// missing, shown as ?.
		ExampleSet written = ((com.solrevex.operator.io.AbstractExampleSetWriter) writer).write(contactsToWrite("Lee", null));
		assertEquals(4, salesforce.records("Contact").size());
		assertEquals("?", column(written, "record_id").get(1));
	}

	@Test
	void writerRefusesAnUnselectedColumnNamedLikeTheNewIdsBeforeCreatingRecords() throws Exception {
		Attribute last = AttributeFactory.createAttribute("LastName", Ontology.NOMINAL);
		Attribute old = AttributeFactory.createAttribute("record_id", Ontology.NOMINAL);
		MemoryExampleTable table = new MemoryExampleTable(last, old);
		table.addDataRow(new DoubleArrayDataRow(new double[] { last.getMapping().mapString("Lee"), old.getMapping().mapString("x1") }));
		Operator writer = CloudTestSupport.operator("sales_force_writer");
		writer.setParameter("connection", "sf");
		writer.setParameter("object_name", "Contact");
		// Only LastName is selected, so the existing record_id column is not sent but would clash
		// with the new id column; the writer raises write_name_exists, and the unchanged count
		// shows it did so before creating any record.
		writer.setParameter("attribute_filter_type", "single");
		writer.setParameter("attribute", "LastName");
		UserError error = assertThrows(UserError.class,
				() -> ((com.solrevex.operator.io.AbstractExampleSetWriter) writer).write(table.createExampleSet()));
		assertEquals("salesforce.write_name_exists", error.getErrorKey());
		assertEquals(3, salesforce.records("Contact").size());
	}

	@Test
	void updaterChangesFieldsByIdAndClearsMissingValues() throws Exception {
		Attribute id = AttributeFactory.createAttribute("Id", Ontology.NOMINAL);
		Attribute first = AttributeFactory.createAttribute("FirstName", Ontology.NOMINAL);
		Attribute score = AttributeFactory.createAttribute("Score", Ontology.REAL);
		MemoryExampleTable table = new MemoryExampleTable(id, first, score);
		table.addDataRow(new DoubleArrayDataRow(new double[] { id.getMapping().mapString(ann), first.getMapping().mapString("Anne"),
				Double.NaN }));
		ExampleSet set = table.createExampleSet();
		// Marked as the id special attribute, which the updater uses to find Ann's record.
		set.getAttributes().setSpecialAttribute(id, "id");

		Operator updater = CloudTestSupport.operator("sales_force_updater");
		updater.setParameter("connection", "sf");
		updater.setParameter("object_name", "Contact");
		updater.setParameter("include_special_attributes", "true");
		((com.solrevex.operator.io.AbstractExampleSetWriter) updater).write(set);

		// Ann is the first Contact record. FirstName changes, and LastName, absent from the input,
		// is left alone. The missing Score is cleared to null rather than skipped.
		Map<String, String> stored = salesforce.records("Contact").get(0);
		assertEquals("Anne", stored.get("FirstName"));
		assertEquals("Smith", stored.get("LastName"));
		assertEquals(null, stored.get("Score"));
	}

	/**
	 * One row whose id special attribute holds Ann's id; both remover tests use it.
	 */
	private ExampleSet idsOfAnn() {
		Attribute id = AttributeFactory.createAttribute("Id", Ontology.NOMINAL);
		MemoryExampleTable table = new MemoryExampleTable(id);
		table.addDataRow(new DoubleArrayDataRow(new double[] { id.getMapping().mapString(ann) }));
		ExampleSet set = table.createExampleSet();
		set.getAttributes().setSpecialAttribute(id, "id");
		return set;
	}

	@Test
	void removerDeletesByTheIdAttribute() throws Exception {
		Operator remover = CloudTestSupport.operator("sales_force_remover");
		remover.setParameter("connection", "sf");
		((com.solrevex.operator.io.AbstractExampleSetWriter) remover).write(idsOfAnn());
		// Deleting Ann leaves Stone and Young.
		assertEquals(2, salesforce.records("Contact").size());
		assertTrue(salesforce.records("Contact").stream().noneMatch(r -> r.get("Id").equals(ann)));
	}

	@Test
	void secondGenerationRemoverIsRefusedFromTheStartAndDeletesBehindTheCheck() throws Exception {
		// its init, which registers its own connection type, is refused; the test registers it as that init does
		ConfigurationManager.getInstance()
				.register(new com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceConnectionConfigurator());
		try {
			// Defines "sf" again so that the configurator just registered builds it.
			connection("sf", "pw");
			Operator remover = CloudTestSupport.operator("cloud_connectivity_extension", "sales_force_remover");
			assertInstanceOf(com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceRemover.class, remover);
			remover.setParameter("connection", "sf");
			// The input is fed through the port, where both execute and doWork read it.
			remover.getInputPorts().getPortByName("input").receive(idsOfAnn());
			// execute fails on the licence check before touching the server, so all three contacts
			// remain.
			assertThrows(LicenseViolationException.class, remover::execute);
			assertEquals(3, salesforce.records("Contact").size());

			// doWork runs the removal itself, without the check that execute applies.
			remover.doWork();
			assertTrue(salesforce.records("Contact").stream().noneMatch(r -> r.get("Id").equals(ann)));
			assertEquals(2, salesforce.records("Contact").size());
		} finally {
			ConfigurationManager.getInstance().register(new com.solrevex.operator.salesforce.SalesForceConnectionConfigurator());
		}
	}

	@Test
	void connectionTestsTheLoginAndCachesDescriptionsUntilCleared() throws Exception {
		connection("wrong", "guess");
		SalesForceConnection good = ConfigurationManager.getInstance().lookup("cloud-salesforce", "sf", null);
		SalesForceConnection bad = ConfigurationManager.getInstance().lookup("cloud-salesforce", "wrong", null);
		// The test action logs in: "pw" succeeds and "guess" fails.
		assertEquals(ActionResult.Result.SUCCESS, good.getTestAction().doWork().getResult());
		ActionResult refused = bad.getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, refused.getResult());

		// Describing an object needs the live connection; field names come back sorted, Id
		// included, and the xsd:double field maps to REAL.
		good.createConnection();
		assertEquals(List.of("AccountId", "FirstName", "Id", "LastName", "Score"), good.getMappingObjectToFields("Contact"));
		assertEquals(Ontology.REAL, good.getMappingFieldsToValueType("Contact").get("Score"));
		// A second description is served from the cache, so the server's request count does not
		// move.
		int requests = salesforce.getRequestCount();
		good.getMappingObjectToFields("Contact");
		assertEquals(requests, salesforce.getRequestCount());
		// The first action is the cache-clearing one; after it the next description costs exactly
		// one request.
		ConfigurableAction clearCache = good.getActions().iterator().next();
		assertEquals(ActionResult.Result.SUCCESS, clearCache.doWork().getResult());
		good.getMappingObjectToFields("Contact");
		assertEquals(requests + 1, salesforce.getRequestCount());
	}

	@Test
	void queryDialogsControllerBuildsTheQueryOfTheObjectFieldsAndConditionPicked() throws Exception {
		// Lead is defined before the controller is built, so the global object list it loads
		// includes Lead.
		salesforce.define("Lead", "FirstName:xsd:string", "LastName:xsd:string!", "Email:xsd:string");
		String query = "SELECT FirstName, LastName FROM Contact";
		SalesForceSimpleQueryModel simple = new SalesForceSimpleQueryModel(query);
		SalesForceAdvancedQueryModel advanced = new SalesForceAdvancedQueryModel(query);
		// a Swing dialog can't be made headless: the mock answers with what the user picks in it
		SalesForceQueryDialog dialog = mock(SalesForceQueryDialog.class);
		SalesForceQueryController controller = new SalesForceQueryController(simple, advanced, dialog, reader(query));
		// The controller hands the dialog the global object list; verify waits up to ten seconds
		// for that call, which may come from another thread.
		verify(dialog, timeout(10000)).setGlobalObjects(List.of("Account", "Contact", "Lead"));
		// An empty task run with invokeAndWait makes any work the controller queued on the Swing
		// event thread finish first.
		SwingUtilities.invokeAndWait(() -> { });
		// The starting query is simple, so the controller begins in simple mode.
		assertTrue(controller.isSimpleGUIMode());
		assertEquals(List.of("Email", "FirstName", "Id", "LastName"), controller.getMappingObjectToFields("Lead"));

		when(dialog.getSelectedObject()).thenReturn("Lead");
		when(dialog.getSelectedFields()).thenReturn(List.of("Email", "FirstName", "Id"));
		when(dialog.getFilters()).thenReturn(List.of(new AtomicExpression("LastName", ComparisonOperator.EQUAL, "'Vex'")));
		when(dialog.getSorting()).thenReturn(List.of(new OrderBy("LastName", SortingOrder.ASCENDING)));
		when(dialog.isWhereLogicSetToAnd()).thenReturn(true);
		when(dialog.getLimitOrNull()).thenReturn(5);
		// OK, and the query text the cell editor keeps
		assertNull(controller.getErrorMessageOrNull());
		controller.updateAdvancedQuery();
		// The condition comes back in parentheses and the sort order in lower case; formatQuery
		// puts each clause on its own line.
		assertEquals("SELECT Email, FirstName, Id FROM Lead\nWHERE ( LastName = 'Vex' )\nORDER BY LastName asc\nLIMIT 5",
				SOQLQuery.formatQuery(advanced.getQuery()));
	}

	@Test
	void objectSuggestionsAreTheGlobalObjects() throws Exception {
		Operator writer = CloudTestSupport.operator("sales_force_writer");
		writer.setParameter("connection", "sf");
		List<String> suggestions = new SalesforceObjectSuggestionProvider(writer).getSuggestions(writer, null);
		// This test defines no Lead, so the server's global objects are just Account and Contact.
		assertEquals(List.of("Account", "Contact"), suggestions);
		assertNotNull(writer.getParameterType("object_name"));
	}
}
