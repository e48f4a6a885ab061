/*
 * Converts an axiom list into a list of logical rules. The axioms are loaded into a new ontology
 * named with the list's IRI, OWL2Datalog translates that ontology, and the rule list keeps the
 * renderer and IRI. The input list is passed through unchanged on a second port.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.OWL2Datalog;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.HashSet;
import java.util.List;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class AxiomList2DatalogList extends Operator {

	private InputPort axiomListInput = getInputPorts().createPort("axioms",
			OWLAxiomList.class);

	private OutputPort ruleListOutput = (OutputPort) getOutputPorts()
			.createPort("rules");

	private OutputPort axiomListOutput = (OutputPort) getOutputPorts()
			.createPort("axioms");

	public AxiomList2DatalogList(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(ruleListOutput,
				LogicalRuleList.class);
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput
				.getData(OWLAxiomList.class);
		// A new manager per run holds only the ontology created here.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLOntology ontology;
		try {
			ontology = manager.createOntology(axiomList.getOntologyIRI());
			// Copying into a HashSet removes duplicate axioms before they are added.
			manager.addAxioms(ontology, new HashSet<OWLAxiom>(axiomList
					.getAxioms()));
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
			// The failure is printed and rethrown carrying only its message.
			throw new OperatorException(e.getMessage());
		}
		List<LogicalRule> rules = OWL2Datalog.translate(ontology);
		LogicalRuleList ruleList = new LogicalRuleList(rules,
				axiomList.getRenderer());
		// The rule list keeps the source ontology IRI alongside the renderer set above.
		ruleList.setOntologyIRI(axiomList.getOntologyIRI());
		ruleListOutput.deliver(ruleList);
		axiomListOutput.deliver(axiomList);
	}
}
