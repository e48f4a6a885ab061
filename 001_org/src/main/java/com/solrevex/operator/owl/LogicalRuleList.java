package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.semanticweb.owlapi.io.OWLObjectRenderer;
import org.semanticweb.owlapi.model.IRI;

/**
 * Holds a set of logical rules with the same contstraint in the body or an empty body, used for
 * connectivity analysis and reasoning. Implements {@link ResultObject} for later usage.
 * 
 * 
 */
public class LogicalRuleList extends ResultObjectAdapter {

	private static final long serialVersionUID = -6219126736930721998L;

	// the set of (usually atomic) rules, i.e. body has exactly one literal
	private List<LogicalRule> rules;
	// object renderer for labels
	private OWLObjectRenderer renderer;
	// the iri of the source ontology
	private IRI ontologyIRI = null;
	// an optional map of predicates to indices of triggered rules
	private Map<Integer, int[]> predicateTriggers = null;

	/** Constructs an empty rule list. */
	public LogicalRuleList(OWLObjectRenderer renderer) {
		// A fresh ArrayList, so rules can be added through getRules() on an empty list.
		setRules(new ArrayList<LogicalRule>());
		setRenderer(renderer);
	}

	/** Constructs a rule list from a given set of (unchecked) rules. */
	public LogicalRuleList(List<LogicalRule> rules, OWLObjectRenderer renderer) {
		setRules(rules);
		setRenderer(renderer);
	}

	/** Sets the set of <em>rules</em>. */
	public void setRules(List<LogicalRule> rules) {
		// Keeps the caller's list reference without copying or checking, so later changes on
		// either side are shared.
		this.rules = rules;
	}

	/** Returns the set of rules. */
	public List<LogicalRule> getRules() {
		return rules;
	}

	/** Returns the number of rules computed. */
	public int size() {
		return rules.size();
	}

	/**
	 * Returns the <em>index</em>-th rule.
	 * 
	 * @param index
	 * @return the <em>index</em>-th rule
	 */
	public LogicalRule getRule(int index) {
		return rules.get(index);
	}

	/**
	 * Returns <code>true</code> if the list of rules contains original axioms (not only inferred
	 * rules), i.e. at least one rule contains a <code>origin</code> which is not <code>null</code>.
	 * 
	 * @return <code>true</code> if some of the rules contains an <code>origin</code>, else <code>
	 *         false</code>
	 */
	public boolean hasOriginalAxioms() {
		// Stops at the first rule with a non-null origin; an empty list gives false.
		for (LogicalRule rule : rules) {
			if (rule.origin != null)
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Reports only the count; rules are not rendered here.
		return new StringBuilder("Contains ").append(rules.size()).append(" rules.").toString();
	}

	/**
	 * Sets the renderer for rule labels.
	 * 
	 * @param renderer
	 */
	public void setRenderer(OWLObjectRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Returns the renderer.
	 * 
	 * @return
	 */
	public OWLObjectRenderer getRenderer() {
		return renderer;
	}

	/** Sets the optional ontology IRI, the list of logical rules is derived from. */
	public void setOntologyIRI(IRI ontologyIRI) {
		this.ontologyIRI = ontologyIRI;
	}

	/** Returns the optional ontology IRI, the list of logical rules is derived from. */
	public IRI getOntologyIRI() {
		// Null unless setOntologyIRI was called.
		return ontologyIRI;
	}

	/**
	 * Sets the optional predicate trigger map.
	 * 
	 * @param predicateTriggers
	 */
	public void setPredicateTriggers(Map<Integer, int[]> predicateTriggers) {
		this.predicateTriggers = predicateTriggers;
	}

	/**
	 * Returns the optional predicate trigger map.
	 * 
	 * @return
	 */
	public Map<Integer, int[]> getPredicateTriggers() {
		// Null unless setPredicateTriggers was called; callers must check.
		return predicateTriggers;
	}
}
