/*
 * Runs database-backed process files, then checks both the operators' returned results and the
 * tables they leave behind, read through plain JDBC in query. Helpers rows and run come from
 * OntologyJobsTest. Some tests build their own process in a temporary directory, either written
 * inline or copied from a stored file with its paths made absolute. The justification test adds a
 * row after a dump and relies on that dump's assertion ids.
 */
package com.solrevex.operator.owl;

import static com.solrevex.operator.owl.OntologyJobsTest.rows;
import static com.solrevex.operator.owl.OntologyJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.OperatorService;

/**
 * The database jobs against MariaDB on 127.0.0.1:3306, database solrevex_test, user solrevex (password solrevex), as
 * .ci/run sets it up and the process files name it. Without the server the tests are skipped, unless the system
 * property solrevex.db.required is true (.ci/run sets it).
 */
class DatabaseJobsTest {

	static final String URL = "jdbc:mysql://127.0.0.1:3306/solrevex_test?useSSL=false";

	@BeforeAll
	static void database() {
		SolreVex.loadPlugins(null);
		try (Connection connection = DriverManager.getConnection(URL, "solrevex", "solrevex")) {
			connection.isValid(2);
		} catch (SQLException e) {
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case; otherwise the failed assumption in @BeforeAll marks every test of the class as
			// skipped rather than failed.
			if (Boolean.getBoolean("solrevex.db.required")) {
				throw new IllegalStateException("MariaDB on 127.0.0.1 is needed: " + e.getMessage(), e);
			}
			Assumptions.assumeTrue(false, "MariaDB on 127.0.0.1 is not running: " + e.getMessage());
		}
	}

	static List<String> query(String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		// Opens a fresh connection per call; each row becomes its column values joined by single
		// spaces in result-set order, e.g. "assertions 7", and a SQL NULL shows as "null".
		try (Connection connection = DriverManager.getConnection(URL, "solrevex", "solrevex");
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				values.add(row.toString());
			}
		}
		return values;
	}

	@Test
	void dumpWritesATablePerPredicate() throws Exception {
		assertEquals("Dumped 7 assertions into the database.", run("process-dump.xml").getElementAt(0).toString());
		assertEquals(List.of("3"), query("select count(*) from individual"));
		// stat holds one row per counted kind, read back as name and number in name order.
		assertEquals(List.of("assertions 7", "individuals 3", "literals 0"), query("select name, number from stat order by name"));
		// takesCourse stores individual ids in C0 and C1; joining individual twice turns the one
		// row back into names, with the namespace stripped before comparison.
		assertEquals(List.of("bob logic"), query("select i.name, j.name from takesCourse t, individual i, individual j"
				+ " where i.id = t.C0 and j.id = t.C1").stream().map(r -> r.replace("http://example.org/univ#", "")).toList());
	}

	@Test
	void dumpInjectsConflictsFromTheDisjointPairs(@TempDir Path dir) throws Exception {
		String result = run("process-conflicts.xml").getElementAt(0).toString();
		// Accepts 9 to 11, that is two to four assertions added to the seven of the plain dump.
		assertTrue(result.matches("Dumped (9|10|11) assertions into the database\\."), result);
		// the draws are random (Math.random): some individual is now in Course and in a class disjoint with it
		assertTrue(Integer.parseInt(query("select count(*) from Course c where c.C0 in (select C0 from Professor union"
				+ " select C0 from Student union select C0 from Person)").get(0)) >= 1);
		// disjoint classes without a table: every insert fails, and the dump still ends
		Files.writeString(dir.resolve("s.csv"), "sub-concept,super-concept\nStudent,Person\n");
		Files.writeString(dir.resolve("d.csv"), "first-concept,second-concept\nGhost,Phantom\n");
		// The inline process feeds the two CSV readers into the dump's subsumption and
		// disjointness ports; the ontology path is made absolute because univ.owl sits in the
		// working directory, not beside p.xml.
		Files.writeString(dir.resolve("p.xml"), "<process>"
				+ "<operator name='S' class='read_csv'><parameter key='csv_file' value='s.csv'/></operator>"
				+ "<operator name='D' class='read_csv'><parameter key='csv_file' value='d.csv'/></operator>"
				+ "<operator name='Dump' class='a_box_dump_operator'><parameter key='tbox_file' value='" + new File("univ.owl").getAbsolutePath()
				+ "'/><parameter key='number_of_conflicts' value='4'/><parameter key='database_name' value='solrevex_test'/>"
				+ "<parameter key='username' value='solrevex'/><parameter key='password' value='solrevex'/></operator>"
				+ "<connect from_op='S' from_port='output' to_op='Dump' to_port='subsumption relaions'/>"
				+ "<connect from_op='D' from_port='output' to_op='Dump' to_port='disjointness relaions'/>"
				+ "<connect from_op='Dump' from_port='result' to_port='result 1'/></process>");
		// The preemptive timeout ends the run after 60 seconds, so a dump that kept retrying
		// failed inserts fails the test instead of hanging it.
		assertEquals("Dumped 7 assertions into the database.", assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> run(dir.resolve("p.xml").toString())).getElementAt(0).toString());
		// four conflicts can be drawn (logic into Professor or Student, alice or bob into Course): a draw
		// repeated fails on the unique key and is drawn again, so all four are written
		Files.writeString(dir.resolve("d.csv"), "first-concept,second-concept\nCourse,Professor\nCourse,Student\n");
		assertEquals("Dumped 11 assertions into the database.", assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> run(dir.resolve("p.xml").toString())).getElementAt(0).toString());
	}

	@Test
	void dumpOfADirectoryKeepsTheDataValuesOfEachFile(@TempDir Path dir) throws Exception {
		String prefix = "Prefix(:=<http://e.org/d#>)\nPrefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)\n";
		// The TBox declares only age with domain P; each ABox file adds one age value and one P
		// member, so both files' data must survive the dump.
		Files.writeString(dir.resolve("t.owl"), prefix + "Ontology(<http://e.org/d>\nDeclaration(DataProperty(:age))\n"
				+ "DataPropertyDomain(:age :P)\n)");
		Files.createDirectory(dir.resolve("abox"));
		Files.writeString(dir.resolve("abox/a.owl"), prefix + "Ontology(<http://e.org/a>\n"
				+ "DataPropertyAssertion(:age :a \"1\"^^xsd:integer)\nClassAssertion(:P :a)\n)");
		Files.writeString(dir.resolve("abox/b.owl"), prefix + "Ontology(<http://e.org/b>\n"
				+ "DataPropertyAssertion(:age :b \"2\"^^xsd:integer)\nClassAssertion(:P :b)\n)");
		Files.writeString(dir.resolve("p.xml"), "<process><operator name='D' class='a_box_dump_operator'>"
				+ "<parameter key='tbox_file' value='t.owl'/><parameter key='abox_provided_by' value='directory'/>"
				+ "<parameter key='abox_directory' value='abox'/><parameter key='file_extension' value='owl'/>"
				+ "<parameter key='database_name' value='solrevex_test'/><parameter key='username' value='solrevex'/>"
				+ "<parameter key='password' value='solrevex'/></operator>"
				+ "<connect from_op='D' from_port='result' to_port='result 1'/></process>");
		run(dir.resolve("p.xml").toString());
		// age keeps the literal in C1; values 1 and 2 show neither file's data replaced the
		// other's.
		assertEquals(List.of("1", "2"), query("select C1 from age order by C1"));
		assertEquals(List.of("2"), query("select count(*) from P"));
	}

	@Test
	void clausesGiveSubsumptionsAndDisjointPairs() throws Exception {
		IOContainer results = run("process-clauses.xml");
		// Output 0 holds subsumption pairs, 1 disjoint pairs and 2 the clause list; row i of each
		// column is read separately and joined into one pair.
		ExampleSet subsumptions = (ExampleSet) results.getElementAt(0);
		List<String> pairs = new ArrayList<>();
		for (int i = 0; i < subsumptions.size(); i++) {
			pairs.add(rows(subsumptions, "sub-concept").get(i) + " < " + rows(subsumptions, "super-concept").get(i));
		}
		assertTrue(pairs.containsAll(List.of("Student < Person", "Professor < Person", "Professor < Employee")), pairs.toString());
		ExampleSet disjoint = (ExampleSet) results.getElementAt(1);
		assertTrue(rows(disjoint, "second-concept").containsAll(List.of("Person", "Student", "Professor")));
		assertEquals(14, ((ClauseList) results.getElementAt(2)).size());
	}

	@Test
	void queryRewrittenAndAnsweredInTheDatabase() throws Exception {
		IOContainer results = run("process-answers.xml");
		ClauseList rewritings = (ClauseList) results.getElementAt(0);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rewritings.size(); i++) {
			texts.add(rewritings.getClause(i).m_canonicalRepresentation);
		}
		assertTrue(texts.contains("Q(?0) <- Person(?0), knows(?0,?1)"), texts.toString());
		assertTrue(texts.contains("Q(?0) <- Student(?0), advises(?1,?0)"), texts.toString());
		// Answers in column ?0 are sorted so the check ignores row order.
		assertEquals(List.of("http://example.org/univ#alice", "http://example.org/univ#bob"),
				rows((ExampleSet) results.getElementAt(1), "?0").stream().sorted().toList());
	}

	@Test
	void misesAndDiagnosesOfTheDatabase() throws Exception {
		IOContainer results = run("process-diagnosis.xml");
		List<String> mises = new ArrayList<>();
		for (int[] mis : ((IntArrayList) results.getElementAt(0)).getIntArrayList()) {
			mises.add(Arrays.toString(mis));
		}
		// assertion ids of the dump: 2 Person(logic), 3 Course(logic), 6 teaches(logic,algebra), 7 teaches(alice,logic)
		assertTrue(mises.containsAll(List.of("[2, 3]", "[3, 6]", "[2, 7]", "[6, 7]")), mises.toString());
		// Reads the Course table directly: it must hold a single row with C0 equal to 3.
		assertEquals(List.of("3 Course"), query("select C0, 'Course' from Course"));
		// Outputs 1 and 2 need only be non-empty here.
		assertTrue(((IntArrayList) results.getElementAt(1)).size() > 0);
		assertTrue(((IntArrayList) results.getElementAt(2)).size() > 0);
	}

	@Test
	void misesOfConceptAssertionsOnly(@TempDir Path dir) throws Exception {
		// Rewrites the stored process: values starting with univ become absolute, since the copy
		// runs from a temporary directory, and the MIS operator gains the concept-assertions-only
		// parameter.
		String process = Files.readString(Path.of("process-diagnosis.xml")).replace("value=\"univ", "value=\""
				+ new File("univ").getAbsolutePath()).replace("<operator name=\"MIS\" class=\"mis_generator\">",
						"<operator name=\"MIS\" class=\"mis_generator\"><parameter key=\"only_allow_concept_assertions\" value=\"true\"/>");
		StringBuilder misOnly = new StringBuilder();
		// Works line by line: lines mentioning Minimal or Representative are dropped and the
		// closing tag gains a connection from the MIS output to result 1, which relies on each
		// element of the file sitting on its own line.
		for (String line : process.split("\n")) {
			if (!line.contains("Minimal") && !line.contains("Representative")) {
				misOnly.append(line.replace("</process>", "<connect from_op=\"MIS\" from_port=\"minimal inconsistent subsets\""
						+ " to_port=\"result 1\"/></process>")).append('\n');
			}
		}
		Files.writeString(dir.resolve("p.xml"), misOnly.toString());
		List<String> mises = new ArrayList<>();
		for (int[] mis : ((IntArrayList) run(dir.resolve("p.xml").toString()).getElementAt(0)).getIntArrayList()) {
			mises.add(Arrays.toString(mis));
		}
		// Expects a one-element set holding assertion 3.
		assertTrue(mises.contains("[3]"), mises.toString());
	}

	@Test
	void abductiveExplanationsFromTheDatabase() throws Exception {
		ExampleSet explanations = (ExampleSet) run("process-abductive.xml").getElementAt(0);
		assertTrue(rows(explanations, "fact_1").contains("Professor(<http://example.org/univ#bob>)"));
	}

	@Test
	void extendedAbductionWithMises() throws Exception {
		ExampleSet explanations = (ExampleSet) run("process-extended.xml").getElementAt(0);
		assertTrue(rows(explanations, "fact_1").contains("Professor(<http://example.org/univ#bob>)"));
	}

	@Test
	void consistentQueryAnswers() throws Exception {
		ExampleSet answers = (ExampleSet) run("process-cqa.xml").getElementAt(0);
		assertTrue(rows(answers, "?0").contains("<http://example.org/univ#alice>"));
	}

	@Test
	void abductionInMemory() throws Exception {
		ExampleSet explanations = (ExampleSet) run("process-in-memory.xml").getElementAt(0);
		// Compares the whole fact_1 column, so both the explanations and their order are fixed.
		assertEquals(List.of("Employee(bob)", "Professor(bob)", "teaches(bob,?0)"), rows(explanations, "fact_1"));
	}

	/** logic is taught by alice, so it is a Course, which is disjoint with Person. */
	@Test
	void abductionInMemoryKeepsTheConstraints(@TempDir Path dir) throws Exception {
		// Makes the univ and props paths absolute for the copy and swaps Employee(<bob>) for
		// Person(<logic>), written escaped because it sits inside an XML attribute.
		Files.writeString(dir.resolve("p.xml"), Files.readString(Path.of("process-in-memory.xml"))
				.replace("value=\"univ", "value=\"" + new File("univ").getAbsolutePath())
				.replace("value=\"props", "value=\"" + new File("props").getAbsolutePath())
				.replace("Employee(&lt;bob&gt;)", "Person(&lt;logic&gt;)"));
		ExampleSet explanations = (ExampleSet) run(dir.resolve("p.xml").toString()).getElementAt(0);
		assertEquals(List.of("cannot_be_entailed"), rows(explanations, "explanation"));
	}

	@Test
	void queryAbductionTestCases() throws Exception {
		ExampleSet cases = (ExampleSet) run("process-test-cases.xml").getElementAt(0);
		assertEquals(5, cases.size());
		// Five test cases, all for the same query atom.
		assertTrue(rows(cases, "BCQ").stream().allMatch(b -> b.equals("Person(<http://example.org/univ#logic>)")));
	}

	@Test
	void tripleFilesStored() throws Exception {
		assertEquals("Stored triples to tables store_1, store_2 and store_3.", run("process-store.xml").getElementAt(0).toString());
		// store_3 rows are role, source and target ids in source order: role 3 joins 1 to 2 and 2
		// to 1.
		assertEquals(List.of("3 1 2", "3 2 1"), query("select role_id, source_id, target_id from store_3 order by source_id"));
	}

	@Test
	void predicateTablesAndTripleFile() throws Exception {
		ExampleSet predicates = (ExampleSet) run("process-dumper.xml").getElementAt(0);
		assertEquals(11, predicates.size());
		// The dumper also writes an N-Triples file under target, one subject predicate object line
		// per triple, ending in a period.
		assertTrue(Files.readString(new File("target/univ.nt").toPath()).contains(
				"<http://example.org/univ#alice> <http://example.org/univ#teaches> <http://example.org/univ#logic> ."));
	}

	/** The dumper's shared tables hold a row per individual and per predicate: their loads split lines at CR LF. */
	@Test
	void dumperLoadsARowPerIndividualAndPredicate() throws Exception {
		run("process-dumper.xml");
		assertEquals(List.of("3"), query("select count(*) from individual"));
		assertEquals(List.of("11"), query("select count(*) from predicate"));
		// The where clause leaves out the literals row, so only the assertion and individual
		// counts are compared.
		assertEquals(List.of("assertions 7", "individuals 3"),
				query("select name, number from stat where name <> 'literals' order by name"));
	}

	/** The rules read the group "store" (store_3 etc.); every knows triple gives its nodes' assertions, each row loaded. */
	@Test
	void generationRulesAddAssertions() throws Exception {
		List<String> axioms = rows((ExampleSet) run("process-generate.xml").getElementAt(0), "axiom");
		assertTrue(axioms.containsAll(List.of("Employee(Ind1)", "Employee(Ind2)", "knows(Ind1, Ind2)", "knows(Ind2, Ind1)",
				"name(Ind1, Professor alice)", "name(Ind2, Student bob)")), axioms.toString());
		// Besides the six checked, nine more axioms are expected.
		assertEquals(15, axioms.size());
	}

	/**
	 * Over the dump of univ.owl (atoms 1..7: Professor(alice), Student(bob), Course(logic), advises, takesCourse(bob,logic),
	 * teaches(alice,logic), age) with the derived Person(bob) stored as atom 8, grounded rules [module, axiom, heads, head...,
	 * body...]: Person(bob) :- Student(bob) (axiom 16), Student(bob) :- takesCourse(bob,logic) (axiom 14) and the unrelated
	 * atom 10 :- teaches(alice,logic) (axiom 17). The module of Person(bob) holds the first two rules' axioms and assertions.
	 */
	@Test
	void justificationModuleOfAnEntailment() throws Exception {
		run("process-dump.xml");
		try (Connection connection = DriverManager.getConnection(URL, "solrevex", "solrevex");
				PreparedStatement insert = connection.prepareStatement("insert into Person (id, C0, is_new) values (?, ?, ?)")) {
			// Row id 8 follows the seven dump atoms; C0 is the individual id looked up by name,
			// and is_new = 1 marks the row as derived.
			insert.setInt(1, 8);
			insert.setInt(2, Integer.parseInt(query("select id from individual where name like '%#bob'").get(0)));
			insert.setInt(3, 1);
			insert.executeUpdate();
		}
		// Confirms the atom ids the rules rely on: Student is atom 2, takesCourse 5 and teaches 6.
		assertEquals(List.of("2", "5", "6"), List.of(query("select id from Student").get(0), query("select id from takesCourse").get(0),
				query("select id from teaches").get(0)));
		// Each rule reads [module, axiom, heads, head, body]: {0, 16, 1, 8, 2} says axiom 16
		// derives atom 8 from atom 2. Tracing back from 8 reaches 2 and then 5, so axioms 16 and
		// 14 and assertions 2 and 5 form module 1, while rule 17 (atom 10 from 6) is never
		// reached.
		List<int[]> rules = List.of(new int[] { 0, 16, 1, 8, 2 }, new int[] { 0, 14, 1, 2, 5 }, new int[] { 0, 17, 1, 10, 6 });
		ExampleSet modules = (ExampleSet) justify("Person(http://example.org/univ#bob)", rules);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < modules.size(); i++) {
			lines.add(rows(modules, "module_id").get(i) + " " + rows(modules, "axiom_id").get(i) + " " + rows(modules, "in_ABox").get(i));
		}
		// in_ABox is false for axioms and true for stored assertions.
		assertEquals(List.of("1 14 false", "1 16 false", "1 2 true", "1 5 true"), lines);
		// An entailment with no matching row in the database makes the operator throw.
		assertEquals("Cannot find the entailment from the database.",
				assertThrows(OperatorException.class,
						() -> justify("Course(http://example.org/univ#bob)", rules)).getMessage());
	}

	/**
	 * Builds the justification operator directly, without a process file, feeds the grounded rules
	 * to its detail port and returns what its modules port holds, or null.
	 */
	static Object justify(String entailment, List<int[]> rules) throws Exception {
		Operator operator = OperatorService.createOperator("justification_module_generator");
		operator.setParameter("entailment", entailment);
		operator.setParameter("database_host", "127.0.0.1");
		operator.setParameter("database_name", "solrevex_test");
		operator.setParameter("username", "solrevex");
		operator.setParameter("password", "solrevex");
		operator.getInputPorts().getPortByName("detail").receive(new IntArrayList(rules));
		operator.execute();
		return operator.getOutputPorts().getPortByName("modules").getDataOrNull();
	}
}
