package com.solrevex.operator.owl;

import static com.solrevex.operator.owl.OntologyJobsTest.rows;
import static com.solrevex.operator.owl.OntologyJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.owl.debug.SatohDiagnosis;

/** The inconsistency, impact and diagnosis jobs, MiniSAT+ and the XSB stand-in (the database ones need MariaDB as in DatabaseJobsTest). */
class DiagnosisAndRewritingJobsTest {

	@Test
	void linearDatalogAndItsRewritings() throws Exception {
		OntologyJobsTest.plugins();
		ExampleSet complete = (ExampleSet) run("process-linear.xml").getElementAt(0);
		List<String> rules = new ArrayList<>();
		for (int i = 0; i < complete.size(); i++) {
			rules.add(rows(complete, "body").get(i) + " -> " + rows(complete, "head").get(i));
		}
		assertTrue(rules.containsAll(List.of("teaches(X,_) -> Employee(X)", "takesCourse(_,X) -> Course(X)",
				"advisedBy(X,Y) -> knows(X,Y)", "Professor(X) -> Person(X)")), rules.toString());
		assertTrue(rules.stream().noneMatch(rule -> rule.startsWith("Person(X) ")), rules.toString());
	}

	/** The conflicts of axioms 0..3 are {0,1} and {1,2,3}: a set is consistent when it holds neither. */
	@Test
	void satohDiagnosisFindsTheMinimalConflictSets() {
		List<List<Integer>> diagnoses = new ArrayList<>();
		SatohDiagnosis search = new SatohDiagnosis(new boolean[4]) {
			@Override
			public boolean handleDiagnosis(List<Integer> diagnosis) {
				diagnoses.add(new ArrayList<>(diagnosis));
				return true;
			}

			@Override
			public boolean handleMinimalConflictSet(List<Integer> conflictSet) {
				return true;
			}

			@Override
			public boolean findMaximalSuperset(boolean[] flags) {
				if (!consistent(flags)) {
					return false;
				}
				for (int i = 0; i < flags.length; i++) {
					if (!flags[i]) {
						flags[i] = true;
						if (!consistent(flags)) {
							flags[i] = false;
						}
					}
				}
				return true;
			}

			private boolean consistent(boolean[] flags) {
				return !(flags[0] && flags[1]) && !(flags[1] && flags[2] && flags[3]);
			}
		};
		List<List<Integer>> conflicts = search.execute();
		assertEquals(2, search.getNumberOfMinimalConflictSets());
		assertTrue(conflicts.containsAll(List.of(List.of(0, 1), List.of(1, 2, 3))), conflicts.toString());
		for (List<Integer> diagnosis : diagnoses) {
			assertTrue(diagnosis.contains(1) || diagnosis.contains(0) && (diagnosis.contains(2) || diagnosis.contains(3)));
		}
	}

	@Test
	void minimumDiagnosesByMiniSat() throws Exception {
		DatabaseJobsTest.database();
		List<String> diagnoses = new ArrayList<>();
		for (int[] diagnosis : ((IntArrayList) run("process-minimum.xml").getElementAt(0)).getIntArrayList()) {
			diagnoses.add(Arrays.toString(diagnosis));
		}
		// the smallest hitting set of the six conflicts of univ-conflicts.owl, and not the larger {3, 5, 7}
		assertEquals(List.of("[2, 6]"), diagnoses);
	}

	@Test
	void lowerBoundAnswersThroughTheXsbStandIn() throws Exception {
		DatabaseJobsTest.database();
		@SuppressWarnings("unchecked")
		IOObjectCollection<ExampleSet> sets = (IOObjectCollection<ExampleSet>) run("process-approximation.xml").getElementAt(0);
		assertEquals(2, sets.getObjects().get(0).size());
	}

	/**
	 * Over univ-conflicts.owl (logic is a Person and a Course; alice teaches it, bob takes it) the constraint of
	 * DisjointClasses(Course Person), numbered by the approximation operator, has an instance, and the ranges Course of
	 * teaches and takesCourse lead into it: the inference generator counts one conflict per axiom and assertion, the
	 * debug one the three minimal inconsistent subsets (all with the disjointness and Person(logic)).
	 */
	@Test
	void inconsistencyDegreesAndImpacts() throws Exception {
		DatabaseJobsTest.database();
		assertEquals(List.of("DisjointClasses 1", "ObjectPropertyRange 1", "ObjectPropertyRange 1"),
				nonZero((ExampleSet) run("process-degrees.xml").getElementAt(0), "degree"));
		assertEquals(List.of("2 1", "3 1", "5 1", "7 1"), DatabaseJobsTest.query("select id, degree from inconsistency where degree > 0 order by id"));
		assertEquals(List.of("DisjointClasses 3", "ObjectPropertyRange 1", "ObjectPropertyRange 1"),
				nonZero((ExampleSet) run("process-degrees-debug.xml").getElementAt(0), "degree"));
		assertEquals(List.of("2 3", "3 1", "5 1", "7 1"), DatabaseJobsTest.query("select id, degree from inconsistency where degree > 0 order by id"));
		// facts 6, 7, 8 of univ-hierarchy.owl (Person(p1), Person(p2), Employee(p1)) need Professor ⊑ Person ⊓ Employee alone
		ExampleSet impacts = (ExampleSet) run("process-impact.xml").getElementAt(0);
		assertEquals(List.of("SubClassOf {6,7,8}"), nonEmpty(impacts));
	}

	static List<String> nonZero(ExampleSet degrees, String attribute) {
		List<String> found = new ArrayList<>();
		for (int i = 0; i < degrees.size(); i++) {
			if (!rows(degrees, attribute).get(i).matches("0(\\.0)?")) {
				found.add(rows(degrees, "axiom").get(i).replaceAll("\\(.*", "") + " " + rows(degrees, attribute).get(i).replaceAll("\\.0$", ""));
			}
		}
		found.sort(null);
		return found;
	}

	static List<String> nonEmpty(ExampleSet impacts) {
		List<String> found = new ArrayList<>();
		for (int i = 0; i < impacts.size(); i++) {
			if (!rows(impacts, "drops").get(i).equals("{}")) {
				found.add(rows(impacts, "axiom").get(i).replaceAll("\\(.*", "") + " " + rows(impacts, "drops").get(i));
			}
		}
		return found;
	}
}
