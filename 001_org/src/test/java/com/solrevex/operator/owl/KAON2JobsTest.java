/*
 * Checks that KAON2-based process jobs and tasks end in a class-initialization failure at a named
 * class, and that the OWL-to-KAON2 axiom conversion, which runs before that point, works. Each
 * stopping test hands its job to assertStoppedIn, which accepts both forms of LinkageError the JVM
 * raises: ExceptionInInitializerError when a class's static initializer throws on first use, and
 * NoClassDefFoundError on any later use of that class. Tests share one JVM, so which form a test
 * sees can depend on run order. Plugins are loaded once before any test runs.
 */
package com.solrevex.operator.owl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.owl.testgen.TestCaseComputer;

/**
 * The KAON2 jobs run from the start up to the point where the fragment's hidden strings stop them:
 * a class whose static initializer decodes a hidden string fails when first used (later uses are
 * refused naming the class).
 */
class KAON2JobsTest {
	static final String NS = "http://example.org/match#";

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * Requires the job to throw some LinkageError. For ExceptionInInitializerError it compares the
	 * exact class of the innermost cause with the given cause, and it looks for a <clinit> frame
	 * of className in the direct cause's stack trace. For NoClassDefFoundError it only checks that
	 * the message names the class. Any other LinkageError fails the test.
	 */
	static void assertStoppedIn(String className, Class<? extends Throwable> cause, Executable job) {
		Throwable error = assertThrows(LinkageError.class, job);
		if (error instanceof ExceptionInInitializerError) {
			// Follows getCause until it is null, so the cause class is matched however deeply the
			// failure is wrapped.
			Throwable root = error;
			while (root.getCause() != null)
				root = root.getCause();
			assertEquals(cause, root.getClass());
			// The stack trace comes from the direct cause, which is the throwable that left the
			// static initializer, not from the innermost root.
			assertTrue(Arrays.stream(error.getCause().getStackTrace()).anyMatch(
					frame -> frame.getClassName().equals(className) && frame.getMethodName().equals("<clinit>")), className);
		} else if (error instanceof NoClassDefFoundError) {
			assertTrue(error.getMessage().contains(className), error.getMessage());
		} else {
			fail(error);
		}
	}

	@Test
	void ruleTranslationStopsWhereTheConnectionLoadsItsHiddenLoaderNames() {
		// Both OntologyConnection tests may reach the NoClassDefFoundError branch if the other one
		// has already triggered that class.
		assertStoppedIn("org.semanticweb.kaon2.OntologyConnection", ClassNotFoundException.class,
				() -> new Process(new File("process-kaon2-rules.xml")).run());
	}

	@Test
	void testGenerationStopsWhereTheComplementDecodesItsHiddenPrefix() {
		assertStoppedIn("org.semanticweb.kaon2.ObjectComplement", ArrayIndexOutOfBoundsException.class,
				() -> new Process(new File("process-kaon2-tests.xml")).run());
	}

	@Test
	void testCaseTaskStopsAtTheConnection() {
		KAON2Factory factory = KAON2Manager.factory();
		OWLClass student = factory.owlClass(NS + "Student");
		// Builds the task from an empty axiom set, the class Student, the single individual bob
		// and one empty individual row, so that call reaches the connection and nothing earlier.
		TestCaseComputer task = new TestCaseComputer(new HashSet<Axiom>(), student,
				new Individual[] { factory.individual(NS + "bob") }, new OWLClass[] { student }, new Individual[][] { {} }, 0);
		assertStoppedIn("org.semanticweb.kaon2.OntologyConnection", ClassNotFoundException.class, task::call);
	}

	@Test
	void conversionBeforeTheStopGivesInternedValueAxioms() {
		OWLDataFactory owl = OWLManager.getOWLDataFactory();
		OWLAxiom sub = owl.getOWLSubClassOfAxiom(owl.getOWLClass(IRI.create(NS + "Student")), owl.getOWLClass(IRI.create(NS + "Person")));
		OWLAxiom declaration = owl.getOWLDeclarationAxiom(owl.getOWLClass(IRI.create(NS + "Person")));
		Set<Axiom> axioms = new HashSet<Axiom>();
		Set<OWLAxiom> extra = new HashSet<OWLAxiom>();
		// Two equal SubClassOf axioms, built separately, and one declaration go through the
		// converter one at a time into the same two sets.
		for (OWLAxiom axiom : Arrays.asList(sub, owl.getOWLSubClassOfAxiom(owl.getOWLClass(IRI.create(NS + "Student")),
				owl.getOWLClass(IRI.create(NS + "Person"))), declaration))
			OWL2KAON.getWeakenedKAON2Axioms(axiom, axioms, extra);
		// The duplicate subclass axiom adds nothing to the set, and the declaration goes to extra
		// rather than to axioms, which leaves exactly one KAON2 axiom.
		assertEquals(1, axioms.size());
		SubClassOf converted = (SubClassOf) axioms.iterator().next();
		// assertSame holds only if the factory returns the same OWLClass instance for the same
		// URI.
		assertSame(KAON2Manager.factory().owlClass(NS + "Student"), converted.getSubDescription());
		assertEquals(NS + "Person", ((OWLClass) converted.getSuperDescription()).getURI());
		assertEquals(Set.of(declaration), extra);
	}
}
