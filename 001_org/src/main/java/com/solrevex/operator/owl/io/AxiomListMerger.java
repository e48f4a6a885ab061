package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * Combines one or more <code>OWLAxiomList</code> objects into one. One can provide a tuple of axiom
 * lists to the input port. They will be merged using the operations from Java Set, and created as a
 * new <code>OWLAxiomList</code> to the output.
 * 
 * The merged list uses the renderer and ontology IRI of the first input axiom list.
 */
public class AxiomListMerger extends Operator {

	private InputPortExtender listsInput = new InputPortExtender("axioms", this.getInputPorts(),
			new MetaData(OWLAxiomList.class), true);

	private OutputPort listOutput = this.getOutputPorts().createPort("axioms");

	public AxiomListMerger(OperatorDescription description) {
		super(description);
		listsInput.start();
		getTransformer().addGenerationRule(listOutput, OWLAxiomList.class);
	}

	public void doWork() throws OperatorException {
		List<OWLAxiomList> lists = listsInput.getData(OWLAxiomList.class, true);
		// The HashSet drops axioms that are equal across lists, so the merged list has no
		// duplicates and does not keep input order.
		Set<OWLAxiom> axioms = new HashSet<OWLAxiom>();
		for (int i = 0; i < lists.size(); i++) {
			axioms.addAll(lists.get(i).getAxioms());
		}
		OWLAxiomList axiomList = null;
		// With no input lists, the output is an empty list with no ontology IRI set.
		if (lists.size() > 0) {
			// Renderer and ontology IRI come from the first list only; those of the other lists
			// are ignored.
			axiomList = new OWLAxiomList(new ArrayList<OWLAxiom>(axioms), lists.get(0).getRenderer());
			axiomList.setOntologyIRI(lists.get(0).getOntologyIRI());
		} else {
			axiomList = new OWLAxiomList();
		}
		listOutput.deliver(axiomList);
	}
}
