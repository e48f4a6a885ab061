/*
 * Keeps or drops each axiom of the incoming list depending on whether its rendered text matches a
 * regular expression. The filtered result goes to the axioms port as a new list that keeps input
 * order, renderer and ontology IRI. The untouched input goes to the original port, and the
 * constructor's rules mirror both outputs for metadata.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRegexp;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * Filters a given <code>OWLAxiomList</code>, and outputs those axioms that match the given
 * expression.
 * 
 * The OWL axioms are rendered with the renderer of the input axiom list.
 */
public class AxiomListFilterer extends Operator {

	private static final String PARAMETER_MATCH_EXPRESSION = "match_expression";

	private static final String PARAMETER_INVERT_CONDITION = "invert_condition";

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	private OutputPort originalOutput = getOutputPorts().createPort("original");

	public AxiomListFilterer(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(axiomListOutput, OWLAxiomList.class);
		getTransformer().addPassThroughRule(axiomListInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRegexp(
				PARAMETER_MATCH_EXPRESSION,
				"The regular expression that the rendered string of an OWL axiom which should be kept must match.",
				false, false));
		types
				.add(new ParameterTypeBoolean(
						PARAMETER_INVERT_CONDITION,
						"If this parameter is checked, all the matched OWL axioms should be thrown away rather than kept.",
						false, false));
		return types;
	}

	/**
	 * An axiom is kept when the match result differs from invert: matched and not inverted, or
	 * unmatched and inverted.
	 */
	public void doWork() throws OperatorException {
		String expr = getParameterAsString(PARAMETER_MATCH_EXPRESSION);
		boolean invert = getParameterAsBoolean(PARAMETER_INVERT_CONDITION);
		OWLAxiomList inputList = axiomListInput.getData(OWLAxiomList.class);

		List<OWLAxiom> axioms = new ArrayList<OWLAxiom>();

		for (int i = 0; i < inputList.size(); i++) {
			// String.matches must cover the whole rendered string: with expression Sub.* the text
			// SubClassOf(A B) matches but ASubB does not; an invalid expression makes it throw
			// PatternSyntaxException.
			boolean matched = inputList.getAxiomAsString(i).matches(expr);
			if (matched) {
				if (!invert) {
					axioms.add(inputList.getAxiom(i));
				}
			} else {
				if (invert) {
					axioms.add(inputList.getAxiom(i));
				}
			}
		}

		// The new list reuses the input's renderer, so later rendering of kept axioms matches what
		// the expression was tested against.
		OWLAxiomList outputList = new OWLAxiomList(axioms, inputList.getRenderer());
		outputList.setOntologyIRI(inputList.getOntologyIRI());
		axiomListOutput.deliver(outputList);
		originalOutput.deliver(inputList);
	}
}
