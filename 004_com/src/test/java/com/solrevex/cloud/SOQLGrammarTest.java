/*
 * Exercises the SOQL grammar through SOQLQuery. It covers parsing a simple query into object,
 * fields, filters, sorting and limit; telling simple queries from merely valid ones; formatting;
 * extracting aliases and object names; and checking single filter values the way the query dialog
 * does. A where clause that keeps one logic, all AND or all OR, counts as simple. A mix such as a
 * AND (b OR c) makes the constructor throw InvalidSOQLQuery, while isValidQuery still accepts it.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.ComparisonOperator;
import com.solrevex.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.SOQLListener;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.solrevex.operator.salesforce.soql.SortingOrder;

/** The SOQL grammar (SOQL.g4) as SOQLQuery, the query model and the dialog's checks read it. */
class SOQLGrammarTest {

	@Test
	void parserRulesAreExactlyTheListenersRules() {
		// Turns each enterX listener method into a rule name by lower-casing its sixth character
		// and keeping the rest, so enterValueEOF becomes valueEOF. The sets must match both ways,
		// so a grammar rule without a listener hook fails, and so does a hook without a rule.
		Set<String> listened = Arrays.stream(SOQLListener.class.getDeclaredMethods()).map(Method::getName)
				.filter(name -> name.startsWith("enter"))
				.map(name -> Character.toLowerCase(name.charAt(5)) + name.substring(6))
				.collect(Collectors.toCollection(TreeSet::new));
		assertEquals(listened, new TreeSet<>(Arrays.asList(SOQLParser.ruleNames)));
	}

	@Test
	void simpleQueryGivesObjectFieldsFiltersSortingAndLimit() throws Exception {
		SOQLQuery query = new SOQLQuery("select Name, Account.Name from Contact "
				+ "where (Name = 'Ann') or (Id not in ('a1', 'b2')) order by Name ASC, Id desc limit 5");
		assertEquals("Contact", query.getObject());
		assertEquals(List.of("Name", "Account.Name"), query.getFields());
		// The two parenthesized conditions joined by or make an OR condition, and each becomes one
		// AtomicExpression. Values keep their quotes, and a list is rejoined without spaces:
		// ('a1', 'b2') gives 'a1','b2'.
		assertTrue(query.isOrCondition());
		List<AtomicExpression> filters = query.getAtomicExpressions();
		assertEquals(ComparisonOperator.EQUAL, filters.get(0).getOperator());
		assertEquals("'Ann'", filters.get(0).getValue());
		assertEquals(ComparisonOperator.NOTIN, filters.get(1).getOperator());
		assertEquals("'a1','b2'", filters.get(1).getValue());
		assertEquals(SortingOrder.ASCENDING, query.getOrderBy().get(0).getSortingOrder());
		assertEquals(SortingOrder.DESCENDING, query.getOrderBy().get(1).getSortingOrder());
		assertEquals(5, query.getLimit());

		// what the dialog writes back parses to the same query
		SOQLQuery again = new SOQLQuery(query.toString());
		assertEquals(query.toString(), again.toString());
		assertEquals("Id NOT IN ('a1','b2')", again.getAtomicExpressions().get(1).toString());
	}

	@Test
	void sortOrderIsReadInAnyCaseInBothGenerations() throws Exception {
		assertEquals(SortingOrder.ASCENDING,
				new SOQLQuery("SELECT Name FROM Account ORDER BY Name ASC").getOrderBy().get(0).getSortingOrder());
		// The second generation has its own SOQLQuery class, and it must read ASC the same way.
		assertEquals(SortingOrder.ASCENDING,
				new com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery(
						"SELECT Name FROM Account ORDER BY Name ASC").getOrderBy().get(0).getSortingOrder());
	}

	@Test
	void conditionsJoinedByAndWithoutParenthesesAreSimple() throws Exception {
		SOQLQuery query = new SOQLQuery("SELECT Name FROM Opportunity WHERE Name LIKE 'A%' AND Amount >= 10.5");
		assertTrue(query.isAndCondition());
		assertEquals(ComparisonOperator.LIKE, query.getAtomicExpressions().get(0).getOperator());
		// Numeric values stay as the text written, so 10.5 is returned as "10.5".
		assertEquals("10.5", query.getAtomicExpressions().get(1).getValue());
	}

	@Test
	void queriesBeyondTheSimpleFormAreNotSimpleButValid() {
		String mixed = "SELECT Name FROM Account WHERE Name = 'a' AND (Id = 'b' OR Id = 'c')";
		// This condition mixes AND and OR inside parentheses: the constructor throws and the
		// simple model reports it as not simple, yet the grammar accepts it.
		assertThrows(InvalidSOQLQuery.class, () -> new SOQLQuery(mixed));
		assertFalse(new SalesForceSimpleQueryModel(mixed).isSimpleQuery());
		assertTrue(SOQLQuery.isValidQuery(mixed));
		// The grammar also covers subqueries, date literals such as LAST_N_DAYS:30, IN semi-joins,
		// OFFSET, aggregates, GROUP BY, HAVING and NULLS LAST.
		assertTrue(SOQLQuery.isValidQuery("SELECT Name, (SELECT LastName FROM Contacts) FROM Account "
				+ "WHERE CreatedDate = LAST_N_DAYS:30 AND Id IN (SELECT AccountId FROM Contact) LIMIT 10 OFFSET 5"));
		assertTrue(SOQLQuery.isValidQuery("SELECT CALENDAR_YEAR(CreatedDate), SUM(Amount) total FROM Opportunity "
				+ "GROUP BY CALENDAR_YEAR(CreatedDate) HAVING SUM(Amount) > 100 ORDER BY CALENDAR_YEAR(CreatedDate) DESC NULLS LAST"));
	}

	@Test
	void formatQueryBreaksLinesAtClausesAndStaysValid() throws Exception {
		String formatted = SOQLQuery.formatQuery(
				"select Name,COUNT(Id) cnt from Account where Name != null group by Name order by Name limit 10");
		// Keywords keep their case, commas get one following space, function arguments are padded
		// inside their parentheses, and each clause after from starts a new line.
		assertEquals("select Name, COUNT( Id ) cnt from Account\nwhere Name != null\ngroup by Name\norder by Name\nlimit 10",
				formatted);
		assertTrue(SOQLQuery.isValidQuery(formatted));
	}

	@Test
	void fieldAliasesNameWrappedFieldsAndCountExpressions() throws Exception {
		String query = "SELECT Account.Name, convertCurrency(Amount), toLabel(StageName), COUNT_DISTINCT(Id) n, COUNT() "
				+ "FROM Opportunity";
		// An alias is the explicit one when given (n), the inner field of a convertCurrency or
		// toLabel wrapper, or the field path itself. COUNT() without an alias becomes expr0.
		// getFieldNames keeps every item as written.
		assertEquals(List.of("Account.Name", "Amount", "StageName", "n", "expr0"), SOQLQuery.getFieldAliases(query));
		assertEquals(List.of("Account.Name", "convertCurrency(Amount)", "toLabel(StageName)", "COUNT_DISTINCT(Id)",
				"COUNT()"), SOQLQuery.getFieldNames(query));
		// Order and Group are also keywords, yet they are read as object names here; a subquery's
		// object comes before the outer object.
		assertEquals(List.of("Order"), SOQLQuery.getObjectNames("SELECT Id FROM Order ORDER BY Id"));
		assertEquals("Group", new SOQLQuery("SELECT Name FROM Group").getObject());
		assertEquals(List.of("Contacts", "Account"),
				SOQLQuery.getObjectNames("SELECT Name, (SELECT LastName FROM Contacts) FROM Account"));
	}

	@Test
	void malformedQueryIsRefusedWithTheGrammarsMessage() {
		// Without the flag isValidQuery only answers false; with true it throws InvalidSOQLQuery
		// carrying the grammar's message.
		assertFalse(SOQLQuery.isValidQuery("SELECT FROM Account"));
		InvalidSOQLQuery error = assertThrows(InvalidSOQLQuery.class,
				() -> SOQLQuery.isValidQuery("SELECT Name FROM Account WHERE", true));
		// The message starts with line:column; the query is 30 characters long, so column 30 is
		// the end of input, where a condition is missing after WHERE.
		assertTrue(error.getMessage().startsWith("line 1:30 "), error.getMessage());
		assertThrows(InvalidSOQLQuery.class, () -> SOQLQuery.formatQuery("SELECT Name Account"));
	}

	@Test
	void filterValuesAreCheckedAsTheDialogDoes() {
		// A quote inside a string is escaped with a backslash, and doubling it is an error. A
		// datetime passes without quotes, while a bare field name is not a value. A list may mix
		// strings and numbers but must not end in a comma.
		assertTrue(valueErrors("'it''s'", false));
		assertFalse(valueErrors("'it\\'s'", false));
		assertFalse(valueErrors("2024-01-31T10:00:00Z", false));
		assertFalse(valueErrors("'a', 'b', 3", true));
		assertTrue(valueErrors("'a', ", true));
		assertTrue(valueErrors("Name", false));
	}

	/**
	 * Parses the text with one of two entry rules, a single value or a comma list, each ending at
	 * end of input, so trailing text counts as an error; the listener collects the errors.
	 */
	private static boolean valueErrors(String value, boolean list) {
		CustomErrorListener listener = new CustomErrorListener();
		SOQLParser parser = SOQLQuery.createSOQLParser(value, listener);
		if (list) {
			parser.simpleSetvaluelistEOF();
		} else {
			parser.valueEOF();
		}
		return listener.containsError();
	}
}
