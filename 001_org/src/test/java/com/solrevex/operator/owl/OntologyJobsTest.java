/*
 * Runs the process XML files in the working directory through Process, and creates some operators
 * directly through OperatorService with their parameters set by hand, then inspects the results.
 * run, rows and plugins are also used by DiagnosisAndRewritingJobsTest. run executes a process
 * file, and rows reads one attribute as strings in example order. render returns one axiom in a
 * chosen syntax, and diagnose sends subsets to a diagnosis operator. Expected counts and strings
 * depend on univ.owl and the other data files. Some tests write to target/ or to a temporary
 * directory.
 */
package com.solrevex.operator.owl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.OperatorService;

/** Runs the part's process files (001_org/process*.xml) through the launcher's plug-in loading, one job a test. */
class OntologyJobsTest {

	@BeforeAll
	public static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * Relative names resolve against the working directory. getElementAt indexes follow the order
	 * of the process's result ports.
	 */
	static IOContainer run(String processFile) throws Exception {
		return new Process(new File(processFile)).run();
	}

	/**
	 * Returns every example's value for the attribute as a string, in the order the set iterates.
	 */
	static List<String> rows(ExampleSet set, String attributeName) {
		Attribute attribute = set.getAttributes().get(attributeName);
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getValueAsString(attribute));
		}
		return values;
	}

	/**
	 * Loads univ.owl with the given renderer and scans the output list for the Student subclass
	 * axiom whose superclass is a named IRI (a "<" follows the space). It returns the first
	 * match's rendering, or null if no axiom matches.
	 */
	static String render(String method) throws Exception {
		Operator loader = OperatorService.createOperator("axiom_list_loader");
		loader.setParameter("data_source", "univ.owl");
		loader.setParameter("renderer_method", method);
		loader.execute();
		OWLAxiomList list = loader.getOutputPorts().getPortByName("output").getDataOrNull();
		for (int i = 0; i < list.size(); i++) {
			if (list.getAxiom(i).toString().startsWith("SubClassOf(<http://example.org/univ#Student> <")) {
				return list.getAxiomAsString(i);
			}
		}
		return null;
	}

	@Test
	void loaderReadsTheOntologyInEachRenderer() throws Exception {
		// univ.owl loads to 36 axioms, and all four renderer names must work on the same axiom.
		assertEquals(36, ((OWLAxiomList) run("process.xml").getElementAt(0)).size());
		assertTrue(render("Simple").startsWith("SubClassOf("));
		assertEquals("Student ⊑ Person", render("DLSyntax"));
		assertTrue(render("LatexSyntax").contains("sqsubseteq"));
		assertEquals("Student SubClassOf Person", render("ManchesterOWLSyntax"));
	}

	@Test
	void loaderFailsOnAMissingFile() throws Exception {
		Operator loader = OperatorService.createOperator("axiom_list_loader");
		loader.setParameter("data_source", "no-such.owl");
		// The missing file shows up as an OperatorException when execute runs, not when the
		// parameter is set.
		assertThrows(OperatorException.class, loader::execute);
	}

	@Test
	void filterMergeStrataAndWrite() throws Exception {
		OWLAxiomList list = (OWLAxiomList) run("process-io.xml").getElementAt(0);
		// 3 subclass/disjointness axioms kept by the filter, 8 ABox axioms merged in
		assertEquals(11, list.size());
		assertTrue(list.hasLabels());
		for (int i = 0; i < list.size(); i++) {
			// Every kept axiom carries a stratum label from 1 to 3.
			assertTrue(list.getLabel(i) >= 1 && list.getLabel(i) <= 3);
		}
		String written = Files.readString(Path.of("target/univ-out.owl"));
		assertTrue(written.contains("<SubClassOf>") && written.contains("<ClassAssertion>"));
		// with overwrite off, the file written above is kept and the writer fails
		Process keep = new Process(new File("process-io.xml"));
		// Operator 5 of the first subprocess is taken as the writer, so this test breaks if
		// process-io.xml reorders its operators.
		keep.getRootOperator().getSubprocess(0).getOperators().get(5).setParameter("overwrite", "false");
		// Writing a marker first lets the last assertion prove that the failing run left the file
		// untouched.
		Files.writeString(Path.of("target/univ-out.owl"), "kept");
		assertThrows(OperatorException.class, keep::run);
		assertEquals("kept", Files.readString(Path.of("target/univ-out.owl")));
	}

	@Test
	void assertionsAndTripleStore() throws Exception {
		IOContainer results = run("process-assertions.xml");
		// The results come in this order: a triple count message, then classes at index 1, then
		// properties at index 2.
		assertEquals("There are 4 triples.", results.getElementAt(0).toString());
		ExampleSet properties = (ExampleSet) results.getElementAt(2);
		assertTrue(rows(properties, "relation").contains("<http://example.org/univ#advises>"));
		ExampleSet classes = (ExampleSet) results.getElementAt(1);
		assertEquals(3, classes.size());
		assertEquals(Arrays.asList("false", "false", "false"), rows(classes, "negated"));
	}

	@Test
	void axiomsAsExampleSet() throws Exception {
		ExampleSet set = (ExampleSet) run("process-specification.xml").getElementAt(0);
		List<String> axioms = rows(set, "axiom");
		assertTrue(axioms.contains("Student SubClassOf Person"));
		assertTrue(axioms.contains("lectures SubPropertyOf teaches"));
		assertTrue(axioms.contains("alice Type Person"));
	}

	@Test
	void directRulesAndDatalog() throws Exception {
		IOContainer results = run("process-rules.xml");
		LogicalRuleList rules = (LogicalRuleList) results.getElementAt(0);
		List<String> texts = new ArrayList<>();
		for (LogicalRule rule : rules.getRules()) {
			texts.add(rule.toString());
		}
		assertTrue(texts.contains("Person(?X0) :- Student(?X0)"));
		assertTrue(texts.contains(" :- Course(?X0), Person(?X0)") || texts.contains(" :- Person(?X0), Course(?X0)"));
		assertTrue(texts.contains("takesCourse(?X0,?f1(X0)) :- Student(?X0)"));
		LogicalRuleList datalog = (LogicalRuleList) results.getElementAt(1);
		for (LogicalRule rule : datalog.getRules()) {
			assertEquals(1, rule.head.size());
		}
		assertTrue(datalog.size() < rules.size());
	}

	@Test
	void individualsAsExampleSet() throws Exception {
		ExampleSet set = (ExampleSet) run("process-individuals.xml").getElementAt(0);
		assertEquals(2, set.size());
		// The owl:Thing column holds individual names, so bob's row index finds his age and label
		// in the other columns.
		int bob = rows(set, "owl:Thing").indexOf("bob");
		assertEquals("22", rows(set, "age").get(bob));
		assertEquals("Bob", rows(set, "rdfs:label").get(bob));
	}

	@Test
	void taxonomyFile() throws Exception {
		Taxonomy taxonomy = (Taxonomy) run("process-taxonomy.xml").getElementAt(0);
		assertTrue(taxonomy.toString().contains("(Professor (Person)  (Dean))"));
	}

	@Test
	void minAPatternsSubPatternsAndBCQs() throws Exception {
		IOContainer results = run("process-minap.xml");
		String bcqs = results.getElementAt(1).toString();
		assertTrue(bcqs.contains("{advises(carol,dave)}"));
		assertTrue(bcqs.contains("{type(bob,Student)}"));
		assertTrue(results.getElementAt(0).toString().contains("{type(?0,Professor)}"));
	}

	@Test
	void evidencesOfBCQs() throws Exception {
		TripleEvidenceContainer container = (TripleEvidenceContainer) run("process-evidence.xml").getElementAt(0);
		// There are three BCQs, and each evidence pair must have a non-null first element.
		assertEquals(3, container.getBCQEvidencePairList().size());
		for (com.solrevex.tools.container.Pair<Literal[], com.solrevex.tools.container.Pair<String, Boolean>[]> pair : container
				.getBCQEvidencePairList()) {
			for (com.solrevex.tools.container.Pair<String, Boolean> evidence : pair.getSecond()) {
				assertTrue(evidence.getFirst() != null);
			}
		}
	}

	@Test
	void elasticsearchQueriesHoldOneMustArray() throws Exception {
		ExampleSet set = (ExampleSet) run("process-esq.xml").getElementAt(0);
		for (String query : rows(set, "query")) {
			assertTrue(query.startsWith("{\"bool\":{\"must\":["), query);
			// Because each query starts with the must key and its first and last positions match,
			// there is exactly one must key per query.
			assertEquals(query.indexOf("\"must\""), query.lastIndexOf("\"must\""), query);
		}
		// two tokens, two entries of the must array
		assertTrue(rows(set, "query").get(2).contains("}}]}},{\"match_phrase\""));
		// alice has an alias: a should-list of both names
		assertTrue(rows(set, "query").get(0).contains("\"should\":[{\"match_phrase\":{\"text\":\"\\u0061\\u006c\\u0069\\u0063\\u0065\"}},"));
	}

	@Test
	void triplesOfLinkedEntities() throws Exception {
		ExampleSet set = (ExampleSet) run("process-extract.xml").getElementAt(0);
		assertEquals(Arrays.asList("http://example.org/univ#takesCourse", "http://example.org/univ#teaches"),
				rows(set, "relation"));
	}

	@Test
	void splitAndCompleteTriples() throws Exception {
		IOContainer results = run("process-split.xml");
		// Five training triples and one test triple, six in all, the total the next test checks.
		assertEquals(5, ((ExampleSet) results.getElementAt(0)).size());
		assertEquals(1, ((ExampleSet) results.getElementAt(1)).size());
		// the launcher prints the test set's row, not only its counts
		assertTrue(((ResultObjectAdapter) results.getElementAt(1)).toResultString().endsWith("carol\tadvises\tdave"));
		List<String> positive = new ArrayList<>();
		ExampleSet completed = (ExampleSet) results.getElementAt(2);
		for (Example example : completed) {
			positive.add(example.getValueAsString(completed.getAttributes().get("head")) + " "
					+ example.getValueAsString(completed.getAttributes().get("relation")) + " "
					+ example.getValueAsString(completed.getAttributes().get("tail")));
		}
		assertTrue(positive.contains("bob advisedBy alice"));
		assertTrue(positive.contains("bob knows alice"));
		assertFalse(((ExampleSet) results.getElementAt(3)).size() == 0);
	}

	/** With the whole set asked for as test set, the split ends once every triple was drawn, keeping those it could take. */
	@Test
	void splitWithTheWholeSetAsTestRatioEnds(@TempDir Path dir) throws Exception {
		// The copy asks for a test ratio of 1.0. Values starting with univ or props become
		// absolute paths because the copied file lives in the temporary directory.
		Files.writeString(dir.resolve("p.xml"), Files.readString(Path.of("process-split.xml"))
				.replace("value=\"0.2\"", "value=\"1.0\"")
				.replace("value=\"univ", "value=\"" + new File("univ").getAbsolutePath())
				.replace("value=\"props", "value=\"" + new File("props").getAbsolutePath()));
		// A preemptive timeout runs the job in another thread and abandons it after 60 seconds, so
		// a split that never ends fails the test instead of hanging it.
		IOContainer results = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run(dir.resolve("p.xml").toString()));
		int test = ((ExampleSet) results.getElementAt(1)).size();
		// At least one triple but not all six lands in the test set, and training plus test still
		// add up to six, so no triple is lost.
		assertTrue(test > 0 && test < 6, String.valueOf(test));
		assertEquals(6, ((ExampleSet) results.getElementAt(0)).size() + test);
	}

	@Test
	void consistencyOfCandidateTriples() throws Exception {
		ExampleSet set = (ExampleSet) run("process-consistency.xml").getElementAt(0);
		// One flag per candidate row, in input order: 1 for consistent, 0 for inconsistent.
		assertEquals(Arrays.asList("1", "0", "1", "0"), rows(set, "consistent"));
	}

	@Test
	void abductiveExplanations() throws Exception {
		String explanations = run("process-abduction.xml").getElementAt(0).toString();
		// dave already has the advisor carol, and advisedBy is functional
		assertFalse(explanations.contains("knows(dave,alice) <- {advises(alice,dave)}"));
		assertTrue(explanations.contains("knows(dave,alice) <- {advises(dave,alice)}"));
	}

	@Test
	void minimalInconsistentSubsetsInMemory() throws Exception {
		String mises = run("process-mis.xml").getElementAt(0).toString();
		assertTrue(mises.contains("{teaches(alice,logic), teaches(logic,algebra)}"));
		assertTrue(mises.contains("{advisedBy(bob,alice), advisedBy(bob,carol)}"));
		assertTrue(mises.contains("{teaches(logic,algebra), type(logic,Course)}"));
	}

	/**
	 * Wraps the subsets in an IntArrayList, sends it to the "minimal inconsistent subsets" port,
	 * executes, and casts the first output. A null output stays null, and any other type throws
	 * ClassCastException.
	 */
	static IntArrayList diagnose(String key, List<int[]> mises) throws Exception {
		Operator operator = OperatorService.createOperator(key);
		operator.getInputPorts().getPortByName("minimal inconsistent subsets").receive(new IntArrayList(mises));
		operator.execute();
		IOObject result = operator.getOutputPorts().getPortByIndex(0).getDataOrNull();
		return (IntArrayList) result;
	}

	@Test
	void minimalAndRepresentativeDiagnoses() throws Exception {
		// A diagnosis must hit both {1,2} and {2,3}. {2} does this alone, {1,3} needs both, and
		// {1,2} is not minimal because it contains {2}, so exactly two diagnoses are expected.
		List<int[]> mises = Arrays.asList(new int[] { 1, 2 }, new int[] { 2, 3 });
		List<String> minimal = new ArrayList<>();
		for (int[] diagnosis : diagnose("minimal_diagnosis_generator", mises).getIntArrayList()) {
			minimal.add(Arrays.toString(diagnosis));
		}
		assertEquals(2, minimal.size());
		assertTrue(minimal.contains("[2]"));
		assertTrue(minimal.contains("[1, 3]"));
		assertFalse(diagnose("representative_diag_generator", mises).getIntArrayList().isEmpty());
	}

	@Test
	void noDiagnosisOfAConsistentOntology() throws Exception {
		// With no inconsistent subsets there is nothing to hit, so the result is empty.
		assertTrue(diagnose("minimal_diagnosis_generator", List.of()).getIntArrayList().isEmpty());
	}

	@Test
	void representativeDiagnosesWithASingletonSubset() throws Exception {
		List<String> diagnoses = new ArrayList<>();
		// Every hitting set of {1} and {2,3} contains 1 plus either 2 or 3, so either pair is
		// accepted.
		for (int[] diagnosis : diagnose("representative_diag_generator", Arrays.asList(new int[] { 1 }, new int[] { 2, 3 })).getIntArrayList()) {
			diagnoses.add(Arrays.toString(diagnosis));
		}
		assertTrue(diagnoses.contains("[1, 2]") || diagnoses.contains("[1, 3]"), diagnoses.toString());
	}

	@Test
	void classAssertionsWithoutClassRules(@TempDir Path dir) throws Exception {
		// The ontology has only the property inclusion p ⊑ q and no class axiom, while the class
		// CSV still asserts a as a C.
		Files.writeString(dir.resolve("o.owl"), "Prefix(:=<http://e.org/o#>)\nOntology(<http://e.org/o>\n"
				+ "SubObjectPropertyOf(:p :q)\n)\n");
		Files.writeString(dir.resolve("p.csv"), "head,relation,tail\na,p,b\n");
		Files.writeString(dir.resolve("c.csv"), "entity,class\na,C\n");
		// L, P and C feed the three named input ports of M, and M's patterns port becomes result
		// 1, which is read below as element 0.
		Files.writeString(dir.resolve("p.xml"), "<process>"
				+ "<operator name='L' class='axiom_list_loader'><parameter key='data_source' value='o.owl'/></operator>"
				+ "<operator name='P' class='read_csv'><parameter key='csv_file' value='p.csv'/></operator>"
				+ "<operator name='C' class='read_csv'><parameter key='csv_file' value='c.csv'/></operator>"
				+ "<operator name='M' class='min_ap_generate_operator'><parameter key='subject_attribute' value='head'/>"
				+ "<parameter key='property_attribute' value='relation'/><parameter key='object_attribute' value='tail'/>"
				+ "<parameter key='individual_attribute' value='entity'/><parameter key='class_attribute' value='class'/></operator>"
				+ "<connect from_op='L' from_port='output' to_op='M' to_port='axioms'/>"
				+ "<connect from_op='P' from_port='output' to_op='M' to_port='property assertions'/>"
				+ "<connect from_op='C' from_port='output' to_op='M' to_port='class assertions'/>"
				+ "<connect from_op='M' from_port='patterns' to_port='result 1'/></process>");
		StorePatternList patterns = (StorePatternList) run(dir.resolve("p.xml").toString()).getElementAt(0);
		// The first pattern's predicate is q, not the asserted p, so the property inclusion is
		// applied even without class rules.
		assertEquals("q", patterns.getPairList().get(0).getFirst().predicate.getFragment());
	}
}
