package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Translates an OWL ontology into datalog rules with exactly one head literal: the Horn part of
 * {@link OWL2Rule#translate} (existential heads carry a Skolem term <tt>?fN(X)</tt>), without
 * constraints and disjunctive rules; the unique name assumption is adopted.
 */
public class OWL2Datalog {

	/** The inequality built-in, the same as {@link OWL2Rule#NOT_EQUAL_IRI}. */
	public static final IRI NOT_EQUAL_IRI = OWL2Rule.NOT_EQUAL_IRI;

	public static List<LogicalRule> translate(OWLOntology ontology) {
		List<LogicalRule> rules = new ArrayList<LogicalRule>();
		for (LogicalRule rule : OWL2Rule.translate(ontology, true, false)) {
			if (rule.head.size() == 1) {
				rules.add(rule);
			}
		}
		return rules;
	}
}
