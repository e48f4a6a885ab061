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
		// the smallest hitting set of the six conflicts of univ-conflicts.owl first
		assertEquals("[2, 6]", diagnoses.get(0));
	}

	@Test
	void lowerBoundAnswersThroughTheXsbStandIn() throws Exception {
		DatabaseJobsTest.database();
		@SuppressWarnings("unchecked")
		IOObjectCollection<ExampleSet> sets = (IOObjectCollection<ExampleSet>) run("process-approximation.xml").getElementAt(0);
		assertEquals(2, sets.getObjects().get(0).size());
	}

	@Test
	void inconsistencyDegreesAndImpacts() throws Exception {
		DatabaseJobsTest.database();
		assertEquals(36, ((ExampleSet) run("process-degrees.xml").getElementAt(0)).size());
		assertEquals(36, ((ExampleSet) run("process-degrees-debug.xml").getElementAt(0)).size());
		ExampleSet impacts = (ExampleSet) run("process-impact.xml").getElementAt(0);
		assertTrue(rows(impacts, "drops").contains("{1,2,3,4,5,6,7,8}"));
	}
}
