/*
 * Converts an axiom list straight into logical rules and emits them, together with the unchanged
 * axioms. doWork loads the axioms into a temporary OWL API ontology and hands it to
 * OWL2Rule.translate with the unique-name and equality flags. It then wraps the rules with the
 * list's renderer and ontology IRI, so downstream operators display and identify them like the
 * source axioms.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.OWL2Rule;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.HashSet;
import java.util.List;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * This operator translates a list of OWL axioms directly into a list of logical rules. The
 * axioms are passed through unchanged.
 *
 */

public class DirectAxiomList2RuleList extends Operator {

	private final static String PARAMETER_ADOPT_UNA = "adopt_unique_name_assumption";

	private final static String PARAMETER_AXIOMATIZE_EQ = "axiomatize_equality";

	private InputPort axiomListInput = getInputPorts().createPort("axioms",
			OWLAxiomList.class);

	private OutputPort ruleListOutput = getOutputPorts().createPort("rules");
	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	public DirectAxiomList2RuleList(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(ruleListOutput,
				LogicalRuleList.class);
		// The input axioms go out on the "axioms" port unchanged, alongside the newly generated
		// rule list.
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types
				.add(new ParameterTypeBoolean(
						PARAMETER_ADOPT_UNA,
						"Indicates whether adopting the Unique Name Assumption.",
						false, false));
		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_AXIOMATIZE_EQ,
				"Indicates whether axiomatizing the equality predicate.", true,
				false);
		// The equality switch is tied to adopt_unique_name_assumption being false, so it is
		// presented only when the unique name assumption is not adopted.
		type.registerDependencyCondition(new BooleanParameterCondition(this,
				PARAMETER_ADOPT_UNA, false, false));
		types.add(type);
		return types;
	}

	@SuppressWarnings("deprecation")
	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput
				.getData(OWLAxiomList.class);
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLOntology ontology;
		try {
			// The ontology is created first and filled afterwards; the HashSet drops duplicate
			// axioms before they are added.
			ontology = manager.createOntology(axiomList.getOntologyIRI());
			manager.addAxioms(ontology, new HashSet<OWLAxiom>(axiomList.getAxioms()));

		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}

		boolean adoptUNA = getParameterAsBoolean(PARAMETER_ADOPT_UNA);
		// Both flags are read whatever the dependency condition shows, and both are passed to the
		// translator.
		boolean axiomatizeEQ = getParameterAsBoolean(PARAMETER_AXIOMATIZE_EQ);
		List<LogicalRule> rules = OWL2Rule.translate(ontology, adoptUNA,
				axiomatizeEQ);
		// The rules are already computed at this point, so the temporary ontology is removed
		// before the results are delivered.
		manager.removeOntology(ontology);

		LogicalRuleList ruleList = new LogicalRuleList(rules, axiomList
				.getRenderer());
		// The rule list carries the same ontology IRI as the source axioms, which may be null.
		ruleList.setOntologyIRI(axiomList.getOntologyIRI());
		ruleListOutput.deliver(ruleList);
		axiomListOutput.deliver(axiomList);
	}

}
