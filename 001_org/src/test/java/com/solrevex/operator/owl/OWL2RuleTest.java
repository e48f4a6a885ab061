/*
 * Tests how OWL2Rule translates OWL functional-syntax axioms into LogicalRule text, and checks
 * that OWL2Datalog output has exactly one head atom per rule. ontology wraps the axiom text in a
 * fixed prefix and ontology header and parses it with the OWL API. kernel runs translateKernel
 * with the two equality flags, and texts renders the rules. Expected strings follow
 * LogicalRule.toString: a constraint has an empty head, so it starts with " :- ", and the
 * translation adds variables like ?X0 and fresh names like ?f1 and N1.
 */
package com.solrevex.operator.owl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;

/** The direct translation of OWL axioms into rules, by axiom form and equality setting. */
class OWL2RuleTest {

	static OWLOntology ontology(String axioms) throws Exception {
		return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(
				"Prefix(:=<http://e.org/o#>)\nOntology(<http://e.org/o>\n" + axioms + "\n)"));
	}

	/**
	 * The two flags go to translateKernel in this order: (true, false) turns a functional property
	 * into a constraint, (false, false) derives EQ, and (false, true) adds UNIFORMEQ rules.
	 */
	static List<String> kernel(String axioms, boolean una, boolean eq) throws Exception {
		List<LogicalRule> rules = new ArrayList<>();
		OWL2Rule.translateKernel(ontology(axioms), rules, una, eq);
		return texts(rules);
	}

	static List<String> texts(List<LogicalRule> rules) {
		List<String> texts = new ArrayList<>();
		for (LogicalRule rule : rules) {
			// Each rule must have an origin or a non-empty body, so a rule with neither fails here
			// before it is compared.
			assertTrue(rule.origin != null || rule.body.size() > 0);
			texts.add(rule.toString());
		}
		return texts;
	}

	@Test
	void classExpressionsBecomeRulesAndConstraints() throws Exception {
		assertEquals(List.of("C(?X0) :- A(?X0), B(?X0)"), kernel("SubClassOf(ObjectIntersectionOf(:A :B) :C)", true, false));
		List<String> union = kernel("SubClassOf(ObjectUnionOf(:A :B) :C)", true, false);
		assertTrue(union.contains("C(?X0) :- A(?X0)") && union.contains("C(?X0) :- B(?X0)"));
		// A union on the right-hand side becomes one rule with a disjunctive head joined by " v ".
		assertEquals(List.of("B(?X0) v C(?X0) :- A(?X0)"), kernel("SubClassOf(:A ObjectUnionOf(:B :C))", true, false));
		assertEquals(List.of(" :- A(?X0), B(?X0)"), kernel("DisjointClasses(:A :B)", true, false));
		// a member no rule body can express (a complement) leaves out its pairs, not the whole translation
		assertEquals(List.of(" :- A(?X0), C(?X0)"), kernel("DisjointClasses(:A ObjectComplementOf(:B) :C)", true, false));
		assertEquals(List.of("B(?X1) :- A(?X0), r(?X0,?X1)"), kernel("SubClassOf(:A ObjectAllValuesFrom(:r :B))", true, false));
		assertEquals(List.of("C(?X0) :- r(?X0,?X1), B(?X1)"), kernel("SubClassOf(ObjectSomeValuesFrom(:r :B) :C)", true, false));
		assertEquals(List.of("r(?Y,?X) :- s(?X,?Y)"), kernel("SubObjectPropertyOf(:s ObjectInverseOf(:r))", true, false));
	}

	@Test
	void existentialsOnlyInTheFullTranslation() throws Exception {
		String axiom = "SubClassOf(:A ObjectSomeValuesFrom(:r :B))";
		// The kernel yields nothing for an existential on the right, while translate adds a Skolem
		// term ?f1(X0) and gives one rule for the role and one for the filler.
		assertTrue(kernel(axiom, true, false).isEmpty());
		List<String> full = texts(OWL2Rule.translate(ontology(axiom), true, false));
		assertEquals(List.of("r(?X0,?f1(X0)) :- A(?X0)", "B(?f1(X0)) :- A(?X0)"), full);
		full = texts(OWL2Rule.translate(ontology("SubClassOf(:A ObjectSomeValuesFrom(:r ObjectIntersectionOf(:B :C)))"), true, false));
		// A compound filler gets a fresh class N1, which the Skolem term points to and which then
		// entails B and C.
		assertTrue(full.contains("N1(?f1(X0)) :- A(?X0)"), full.toString());
		assertTrue(full.contains("B(?X0) :- N1(?X0)") && full.contains("C(?X0) :- N1(?X0)"), full.toString());
		// Adding DisjointClasses, which the kernel turns into a headless constraint, still leaves
		// every Datalog rule with one head atom.
		for (LogicalRule rule : OWL2Datalog.translate(ontology(axiom + "\nDisjointClasses(:A :B)"))) {
			assertEquals(1, rule.head.size());
		}
	}

	@Test
	void equalityFollowsTheSettings() throws Exception {
		String axiom = "FunctionalObjectProperty(:r)";
		assertEquals(List.of(" :- r(?X,?Y), r(?X,?Z), NEQ(?Y,?Z)"), kernel(axiom, true, false));
		assertEquals(List.of("EQ(?Y,?Z) :- r(?X,?Y), r(?X,?Z), NEQ(?Y,?Z)"), kernel(axiom, false, false));
		List<String> uniform = kernel(axiom, false, true);
		// Only get(0) depends on order: the uniform form puts NEQ first in the body, unlike the
		// forms above.
		assertEquals("UNIFORMEQ(?Y,?Z) :- NEQ(?Y,?Z), r(?X,?Y), r(?X,?Z)", uniform.get(0));
		assertTrue(uniform.contains("r(?X,?Z) :- UNIFORMEQ(?X,?Y), r(?Y,?Z)"));
		assertTrue(uniform.contains("UNIFORMEQ(?X,?Y) :- EQ(?X,?Y)"));
		assertFalse(kernel(axiom, true, false).stream().anyMatch(r -> r.contains("UNIFORMEQ")));
		assertEquals(OWL2Rule.NOT_EQUAL_IRI, OWL2Datalog.NOT_EQUAL_IRI);
	}
}
