// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): the result of importing an ontology: the program and the axioms outside DL-Lite_R that were ignored.
package edu.raltarix.ivml.qa.owl;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.model.OWLAxiom;

import edu.raltarix.ivml.qa.lp.theory.LogicProgram;

public class OWL2LogicTheory {

	private final LogicProgram program = new LogicProgram();
	private final List<OWLAxiom> ignoredAxioms = new ArrayList<OWLAxiom>();

	public LogicProgram getProgram() {
		return program;
	}

	public List<OWLAxiom> getIgnoredAxioms() {
		return ignoredAxioms;
	}
}
