/*
 * Registers a Salesforce connection to a test server that holds two Contact records, then runs the
 * reader and remover that the plugin's descriptor creates. The reader's execute is expected to
 * throw a licence violation, yet createExampleSet still returns the query result. Passing that
 * result to the remover deletes Ann's record, so only Stone's record is left.
 */
package com.solrevex.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrevex.cloud.CloudTestSupport;
import com.solrevex.example.ExampleSet;
import com.solrevex.license.LicenseViolationException;
import com.solrevex.operator.salesforce.SalesForceReader;
import com.solrevex.operator.salesforce.SalesForceRemover;
import com.solrevex.stubs.cloud.SalesforceStandIn;

/** 020's two jobs, made from the entries of its own descriptor, behind the licence check against the Salesforce stand-in. */
class SalesforcePluginTest {

	@Test
	void readerAndRemoverOfThePlugInWorkBehindTheCheck() throws Exception {
		// The server is given the password and security token joined, while the connection keeps
		// them apart, so the login succeeds only when the two are combined.
		try (SalesforceStandIn salesforce = new SalesforceStandIn("me@example.org", "pw" + "TOKEN")) {
			salesforce.define("Contact", "FirstName:xsd:string", "LastName:xsd:string!");
			salesforce.insert("Contact", Map.of("FirstName", "Ann", "LastName", "Smith"));
			// Stone's id is kept so the test can check which record survives the delete.
			String stone = salesforce.insert("Contact", Map.of("LastName", "Stone"));
			CloudTestSupport.connection("cloud-salesforce", "my_salesforce", Map.of("username", "me@example.org",
					"password", "pw", "security_token", "TOKEN", "url", salesforce.url()));

			SalesForceReader reader = CloudTestSupport.operator("salesforce", "sales_force_reader");
			reader.setParameter("connection", "my_salesforce");
			reader.setParameter("query", "SELECT Id, LastName FROM Contact WHERE FirstName = 'Ann'");
			assertThrows(LicenseViolationException.class, reader::execute);
			ExampleSet ann = reader.createExampleSet();
			assertEquals("Smith", ann.getExample(0).getValueAsString(ann.getAttributes().get("LastName")));

			// the reader gives Id the id role, by which the remover deletes
			SalesForceRemover remover = CloudTestSupport.operator("salesforce", "sales_force_remover");
			remover.setParameter("connection", "my_salesforce");
			// Only the one row the reader returned is written, so only Ann's record is removed.
			remover.write(ann);
			assertEquals(List.of(stone),
					salesforce.records("Contact").stream().map(r -> r.get("Id")).collect(Collectors.toList()));
		}
	}
}
