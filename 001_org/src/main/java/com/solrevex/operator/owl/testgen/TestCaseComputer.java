package com.solrevex.operator.owl.testgen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * A task that computes test cases in a given ontology for a set of
 * class names and a description. This is done by asserting every
 * individual as a member of the description, and testing for 
 * each individual to which class this individual now belongs.
 */
public class TestCaseComputer implements Callable<Map<SimpleTestCase, Integer>> {
	
	/**
	 * The set of axioms that relate the basic classes to each other.
	 */
	private Set<Axiom> basicAxioms;
	
	/**
	 * The set of additional axioms that assert the membership of the
	 * individuals in the description whose test cases this 
	 * computation task is to compute.
	 */
	private Set<Axiom> extraAxioms;
	
	/**
	 * The classes this computation task is to test an
	 * ontology's individuals against.
	 */
	private OWLClass[] testables;
	
	/**
	 * The individual sets for each of the testables. Individuals
	 * that are stored in this array will not be returned as test
	 * cases by this computation task.
	 */
	private Individual[][] individualSets;
	
	/**
	 * The index for the test cases computed by this task in the
	 * final test case pool.
	 */
	private int index;
	
	/**
	 * Creates a new test case computation task from the given 
	 * basic ontology axioms, description that is to be 
	 * tested, individuals in that ontology, classes to test
	 * against, and individual sets.
	 * 
	 * @param basicAxioms The basic ontology axioms.
	 * @param desc The description for the class to be tested.
	 * @param individuals The individuals of the ontology.
	 * @param testables The classes to test the ontology's individuals against.
	 * @param individualSets The individuals to exclude for each of the test classes.
	 * @param index The index of this test case computer to define its final
	 * place in the pool of compiled test cases. 
	 */
	public TestCaseComputer(final Set<Axiom> basicAxioms, final Description desc, final Individual[] individuals, final OWLClass[] testables, final Individual[][] individualSets, final int index) {
		this.basicAxioms = basicAxioms;
		this.testables = testables;
		this.individualSets = individualSets;
		this.index = index;
		this.extraAxioms = new HashSet<Axiom>(basicAxioms.size() + individuals.length);
		for (Individual individual : individuals)
			extraAxioms.add(KAON2Manager.factory().classMember(desc, individual)); // asserts the individual as a member of the description
	}

	/**
	 * Computes the test cases for this task's configuration based on
	 * queries over the test classes for the individuals of the given 
	 * ontology for a specific description.
	 * 
	 * @return A map that assigns test cases to task indices.
	 */
	public Map<SimpleTestCase, Integer> call() throws Exception {
		// A sorted map keyed by compareTo, so a case found through several testables is stored
		// once; every value is this task's index.
		final Map<SimpleTestCase, Integer> caseMap = new TreeMap<SimpleTestCase, Integer>();
		final KAON2Connection connection = KAON2Manager.newConnection();
		try {
		final DefaultOntologyResolver resolver = new DefaultOntologyResolver();
		// The ontology created below must use the same URI registered here so that the resolver
		// maps it to the local file.
		resolver.registerReplacement("http://localhost/NewOntology", "file:ontology.xml");
		connection.setOntologyResolver(resolver);
		
		final Ontology kaon2Onto = connection.createOntology("http://localhost/NewOntology", new HashMap<String, Object>());
		// Extra axioms may repeat basic ones; this keeps such duplicates from throwing.
		kaon2Onto.setDuplicateAxiomsThrowException(false);
		kaon2Onto.addAxioms(basicAxioms);
		kaon2Onto.addAxioms(extraAxioms);
		final Reasoner reasoner = kaon2Onto.createReasoner();
		try {
		
		// An unsatisfiable ontology entails every class membership, so query results would be
		// meaningless and only the dummy case is reported.
		if (reasoner.isSatisfiable()) {
			for (int i = 0; i < testables.length; i++) {
				String className = testables[i].getURI();
				// A class whose URI ends in "_neg" is reported under the stripped name with the
				// opposite flag. For example, "C_neg" becomes "C" because the 4-character suffix
				// is cut off.
				boolean isNeg = true;
				if (className.endsWith("_neg")) {
					isNeg = false;
					className = className.substring(0, className.length() - 4);
				}
				final Set<Individual> individuals = new HashSet<Individual>();
				final Query query = reasoner.createQuery(testables[i]);
				try {
				query.open();
				// Each result tuple carries the individual in its first column; the query must be
				// disposed after reading.
				while (!query.afterLast()) {
					individuals.add((Individual)query.tupleBuffer()[0]);
					query.next();
				}
				} finally {
					query.dispose();
				}
				// individualSets is indexed in parallel with testables and needs at least as many
				// rows.
				for (Individual individual : individualSets[i])
					individuals.remove(individual);
				for (Individual individual : individuals)
					caseMap.put(new SimpleTestCase(className, individual.getURI(), isNeg), index);
			}
		} else {
				caseMap.put(SimpleTestCase.DUMMY, index);
		}
		} finally {
			reasoner.dispose();
		}
		} finally {
			connection.close();
		}
		
		return caseMap;
	}
	
}
