/*
 * Tests the trigger_zapier operator against a ZapierStandIn that records each webhook it receives
 * and answers with a status the test can set. Each test builds the operator through
 * CloudTestSupport, feeds it the two-row customers set and runs doWork. It then checks the
 * recorded hooks, the error key or the pass-through output. The recorder is shared by all tests,
 * so tests clear its hooks first, and the status test puts 200 back when it ends.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.license.LicenseViolationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.stubs.cloud.ZapierStandIn;
import com.solrevex.tools.Ontology;

class ZapierTest {

	/**
	 * One instance serves the whole class; start opens it with the key store and stop closes it.
	 */
	private static ZapierStandIn zapier;

	@BeforeAll
	static void start() throws Exception {
		zapier = new ZapierStandIn(CloudTestSupport.KEY_STORE);
	}

	@AfterAll
	static void stop() {
		zapier.close();
	}

	/**
	 * Two customers, Ann (churn yes, age 42) and Bo (churn no, age 7). Nominal cells hold the
	 * index that mapString returns, and churn is made the label.
	 */
	private static ExampleSet customers() {
		Attribute name = AttributeFactory.createAttribute("name", Ontology.NOMINAL);
		Attribute churn = AttributeFactory.createAttribute("churn", Ontology.NOMINAL);
		Attribute age = AttributeFactory.createAttribute("age", Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(name, churn, age);
		table.addDataRow(new DoubleArrayDataRow(new double[] { name.getMapping().mapString("Ann"),
				churn.getMapping().mapString("yes"), 42 }));
		table.addDataRow(new DoubleArrayDataRow(new double[] { name.getMapping().mapString("Bo"),
				churn.getMapping().mapString("no"), 7 }));
		ExampleSet set = table.createExampleSet();
		set.getAttributes().setSpecialAttribute(churn, "label");
		return set;
	}

	private static Operator trigger(String url, boolean test) throws Exception {
		return trigger(CloudTestSupport.operator("trigger_zapier"), url, test);
	}

	/**
	 * Sets the URL and test flag and delivers a fresh customers set to the input port, so every
	 * call starts from the same data.
	 */
	private static Operator trigger(Operator trigger, String url, boolean test) throws Exception {
		trigger.setParameter("zapier_url", url);
		trigger.setParameter("test_hook", String.valueOf(test));
		trigger.getInputPorts().getPortByName("example set in").receive(customers());
		return trigger;
	}

	@Test
	void postsOneJsonObjectPerExampleAndPassesTheSetOn() throws Exception {
		zapier.getHooks().clear();
		Operator trigger = trigger(zapier.url("a1"), true);
		trigger.doWork();

		assertEquals(2, zapier.getHooks().size());
		// The label sits at the top level of the posted JSON, while the regular attributes are
		// nested under values; the age is compared as text.
		JsonNode first = new ObjectMapper().readTree(zapier.getHooks().get(0).body);
		assertEquals("yes", first.get("churn").asText());
		assertEquals("Ann", first.get("values").get("name").asText());
		assertEquals("42", first.get("values").get("age").asText());
		assertTrue(zapier.getHooks().get(0).test);
		// The output port must carry the very object that arrived on the input port.
		assertSame(trigger.getInputPorts().getPortByName("example set in").getDataOrNull(),
				trigger.getOutputPorts().getPortByName("example set out").getDataOrNull());
	}

	@Test
	void refusesAnUrlThatIsNotHttpsBeforeSendingAnything() throws Exception {
		zapier.getHooks().clear();
		UserError error = assertThrows(UserError.class,
				() -> trigger(zapier.url("a1").replace("https", "http"), false).doWork());
		assertEquals("wrong_protocol", error.getErrorKey());
		assertTrue(zapier.getHooks().isEmpty());
	}

	@Test
	void anAnswerOtherThan200NamesTheStatus() throws Exception {
		// A 201 counts as an error too, with the status as the error's first argument; the finally
		// block restores 200 for the other tests.
		zapier.setStatus(201);
		try {
			UserError error = assertThrows(UserError.class, () -> trigger(zapier.url("a1"), false).doWork());
			assertEquals("unexpected_http_response", error.getErrorKey());
			assertEquals(201, error.getArguments()[0]);
		} finally {
			zapier.setStatus(200);
		}
	}

	@Test
	void secondGenerationIsRefusedFromTheStartAndPostsBehindTheCheck() throws Exception {
		zapier.getHooks().clear();
		// Built from the cloud_connectivity_extension namespace. Here execute fails the licence
		// check before any post, while doWork posts both rows in order, so the second hook is Bo.
		Operator trigger = trigger(CloudTestSupport.operator("cloud_connectivity_extension", "trigger_zapier"),
				zapier.url("b2"), false);
		assertInstanceOf(com.solrevex.extension.cloud.connectivity.operator.zapier.TriggerZapier.class, trigger);
		assertThrows(LicenseViolationException.class, trigger::execute);
		assertTrue(zapier.getHooks().isEmpty());

		trigger.doWork();
		assertEquals(2, zapier.getHooks().size());
		assertEquals("Bo", new ObjectMapper().readTree(zapier.getHooks().get(1).body).get("values").get("name").asText());
	}
}
