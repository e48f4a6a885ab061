// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): turns OWL axioms (ELHIO: EL with inverse roles and
// nominal-free fillers, plus the DL-Lite forms) into Horn clauses whose predicates are the IRI fragments of the entities
// (the table names of the ABox database). An existential restriction on the right gives a Skolem function
// (R(X0,fN(X0)) <- A(X0)), a complex filler an auxiliary predicate AUX$N; a clause without head (disjointness,
// complement, owl:Nothing) goes to the constraint handler. Axioms of other forms and assertions are skipped. Also parses
// conjunctive queries written Q(?0,?1)<-P(?0,?1),C(?1) with constants "id" or <name>.
package org.oxford.comlab.requiem.parser;

import java.util.ArrayList;
import java.util.List;

import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.TermFactory;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;

/**
 * getClauses walks the axioms once, restarting the variable numbering of newVariable for each
 * axiom (and for each subclass half or disjoint pair). The Skolem and auxiliary counters keep
 * growing for the life of the parser, so a second call gives new f and AUX$ names. body builds the
 * atoms of a left side, head turns a right side into clauses over those atoms, and add sends a
 * headless clause to the constraint handler, dropping it when no handler is set. getQuery shares
 * no state with this except the term factory.
 */
public class ELHIOParser {

	private final TermFactory termFactory;
	private ConstraintHandler constraintHandler;
	private List<Clause> clauses;
	private int functions;
	private int auxiliaries;
	private int variables;

	public ELHIOParser(TermFactory termFactory) {
		this.termFactory = termFactory;
	}

	public void setConstraintHandler(ConstraintHandler constraintHandler) {
		this.constraintHandler = constraintHandler;
	}

	public List<Clause> getClauses(List<OWLAxiom> axioms) {
		clauses = new ArrayList<Clause>();
		for (OWLAxiom axiom : axioms) {
			variables = 0;
			if (axiom instanceof OWLSubClassOfAxiom) {
				OWLSubClassOfAxiom a = (OWLSubClassOfAxiom) axiom;
				subClassOf(a.getSubClass(), a.getSuperClass());
			} else if (axiom instanceof OWLEquivalentClassesAxiom) {
				for (OWLSubClassOfAxiom a : ((OWLEquivalentClassesAxiom) axiom).asOWLSubClassOfAxioms()) {
					variables = 0;
					subClassOf(a.getSubClass(), a.getSuperClass());
				}
			} else if (axiom instanceof OWLDisjointClassesAxiom) {
				List<OWLClassExpression> list = ((OWLDisjointClassesAxiom) axiom).getClassExpressionsAsList();
				for (int i = 0; i < list.size(); i++) {
					for (int j = i + 1; j < list.size(); j++) {
						variables = 0;
						Term x = newVariable();
						List<Term> body = new ArrayList<Term>();
						if (body(list.get(i), x, body) && body(list.get(j), x, body)) {
							add(null, body);
						}
					}
				}
			} else if (axiom instanceof OWLObjectPropertyDomainAxiom) {
				OWLObjectPropertyDomainAxiom a = (OWLObjectPropertyDomainAxiom) axiom;
				Term x = newVariable(), y = newVariable();
				head(a.getDomain(), x, list(role(a.getProperty(), x, y)));
			} else if (axiom instanceof OWLObjectPropertyRangeAxiom) {
				OWLObjectPropertyRangeAxiom a = (OWLObjectPropertyRangeAxiom) axiom;
				Term x = newVariable(), y = newVariable();
				head(a.getRange(), y, list(role(a.getProperty(), x, y)));
			} else if (axiom instanceof OWLDataPropertyDomainAxiom) {
				OWLDataPropertyDomainAxiom a = (OWLDataPropertyDomainAxiom) axiom;
				Term x = newVariable(), y = newVariable();
				head(a.getDomain(), x, list(data(a.getProperty(), x, y)));
			} else if (axiom instanceof OWLSubObjectPropertyOfAxiom) {
				OWLSubObjectPropertyOfAxiom a = (OWLSubObjectPropertyOfAxiom) axiom;
				subRole(a.getSubProperty(), a.getSuperProperty());
			} else if (axiom instanceof OWLEquivalentObjectPropertiesAxiom) {
				for (OWLSubObjectPropertyOfAxiom a : ((OWLEquivalentObjectPropertiesAxiom) axiom).asSubObjectPropertyOfAxioms()) {
					subRole(a.getSubProperty(), a.getSuperProperty());
				}
			} else if (axiom instanceof OWLInverseObjectPropertiesAxiom) {
				OWLInverseObjectPropertiesAxiom a = (OWLInverseObjectPropertiesAxiom) axiom;
				subRole(a.getFirstProperty(), a.getSecondProperty().getInverseProperty());
				subRole(a.getSecondProperty(), a.getFirstProperty().getInverseProperty());
			} else if (axiom instanceof OWLSymmetricObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLSymmetricObjectPropertyAxiom) axiom).getProperty();
				subRole(p, p.getInverseProperty());
			} else if (axiom instanceof OWLDisjointObjectPropertiesAxiom) {
				List<OWLObjectPropertyExpression> list = new ArrayList<OWLObjectPropertyExpression>(
						((OWLDisjointObjectPropertiesAxiom) axiom).getProperties());
				for (int i = 0; i < list.size(); i++) {
					for (int j = i + 1; j < list.size(); j++) {
						Term x = termFactory.getVariable(0), y = termFactory.getVariable(1);
						List<Term> body = list(role(list.get(i), x, y));
						body.add(role(list.get(j), x, y));
						add(null, body);
					}
				}
			} else if (axiom instanceof OWLSubDataPropertyOfAxiom) {
				OWLSubDataPropertyOfAxiom a = (OWLSubDataPropertyOfAxiom) axiom;
				Term x = termFactory.getVariable(0), y = termFactory.getVariable(1);
				add(data(a.getSuperProperty(), x, y), list(data(a.getSubProperty(), x, y)));
			}
		}
		return clauses;
	}

	private void subRole(OWLObjectPropertyExpression sub, OWLObjectPropertyExpression sup) {
		Term x = termFactory.getVariable(0), y = termFactory.getVariable(1);
		add(role(sup, x, y), list(role(sub, x, y)));
	}

	private void subClassOf(OWLClassExpression sub, OWLClassExpression sup) {
		Term x = newVariable();
		List<Term> body = new ArrayList<Term>();
		if (body(sub, x, body)) {
			head(sup, x, body);
		}
	}

	/** Adds the atoms saying x is in the class; false when the class cannot stand in a body. */
	private boolean body(OWLClassExpression c, Term x, List<Term> body) {
		if (c instanceof OWLClass) {
			if (c.isOWLNothing()) {
				return false;
			}
			if (!c.isOWLThing()) {
				body.add(concept((OWLClass) c, x));
			}
			return true;
		} else if (c instanceof OWLObjectIntersectionOf) {
			for (OWLClassExpression operand : ((OWLObjectIntersectionOf) c).getOperands()) {
				if (!body(operand, x, body)) {
					return false;
				}
			}
			return true;
		} else if (c instanceof OWLObjectSomeValuesFrom) {
			OWLObjectSomeValuesFrom s = (OWLObjectSomeValuesFrom) c;
			Term y = newVariable();
			body.add(role(s.getProperty(), x, y));
			return body(s.getFiller(), y, body);
		} else if (c instanceof OWLObjectMinCardinality && ((OWLObjectMinCardinality) c).getCardinality() == 1) {
			OWLObjectMinCardinality s = (OWLObjectMinCardinality) c;
			Term y = newVariable();
			body.add(role(s.getProperty(), x, y));
			return body(s.getFiller(), y, body);
		} else if (c instanceof OWLDataSomeValuesFrom) {
			body.add(data(((OWLDataSomeValuesFrom) c).getProperty(), x, newVariable()));
			return true;
		}
		return false;
	}

	/** Adds the clauses saying the body implies x is in the class. */
	private void head(OWLClassExpression c, Term x, List<Term> body) {
		if (c instanceof OWLClass) {
			if (c.isOWLNothing()) {
				add(null, body);
			} else if (!c.isOWLThing()) {
				add(concept((OWLClass) c, x), body);
			}
		} else if (c instanceof OWLObjectIntersectionOf) {
			for (OWLClassExpression operand : ((OWLObjectIntersectionOf) c).getOperands()) {
				head(operand, x, body);
			}
		} else if (c instanceof OWLObjectComplementOf) {
			List<Term> constraint = new ArrayList<Term>(body);
			if (body(((OWLObjectComplementOf) c).getOperand(), x, constraint)) {
				add(null, constraint);
			}
		} else if (c instanceof OWLObjectAllValuesFrom) {
			OWLObjectAllValuesFrom a = (OWLObjectAllValuesFrom) c;
			Term y = newVariable();
			List<Term> extended = new ArrayList<Term>(body);
			extended.add(role(a.getProperty(), x, y));
			head(a.getFiller(), y, extended);
		} else if (c instanceof OWLObjectSomeValuesFrom) {
			OWLObjectSomeValuesFrom s = (OWLObjectSomeValuesFrom) c;
			existential(s.getProperty(), s.getFiller(), x, body);
		} else if (c instanceof OWLObjectMinCardinality && ((OWLObjectMinCardinality) c).getCardinality() == 1) {
			OWLObjectMinCardinality s = (OWLObjectMinCardinality) c;
			existential(s.getProperty(), s.getFiller(), x, body);
		}
	}

	private void existential(OWLObjectPropertyExpression p, OWLClassExpression filler, Term x, List<Term> body) {
		Term skolem = termFactory.getFunctionalTerm("f" + (++functions), x);
		add(role(p, x, skolem), body);
		if (filler.isOWLThing()) {
			return;
		}
		if (filler instanceof OWLClass) {
			head(filler, skolem, body);
			return;
		}
		Term auxiliary = termFactory.getFunctionalTerm("AUX$" + (++auxiliaries), skolem);
		add(auxiliary, body);
		Term y = newVariable();
		head(filler, y, list(termFactory.getFunctionalTerm(auxiliary.getName(), y)));
	}

	private void add(Term head, List<Term> body) {
		Term[] atoms = body.toArray(new Term[body.size()]);
		if (head == null) {
			if (constraintHandler != null) {
				constraintHandler.handleConstraint(atoms);
			}
		} else {
			clauses.add(new Clause(atoms, head));
		}
	}

	private Term newVariable() {
		return termFactory.getVariable(variables++);
	}

	private Term concept(OWLClass c, Term x) {
		return termFactory.getFunctionalTerm(c.getIRI().getFragment(), x);
	}

	private Term role(OWLObjectPropertyExpression p, Term x, Term y) {
		String name = p.getNamedProperty().getIRI().getFragment();
		return p.isAnonymous() ? termFactory.getFunctionalTerm(name, y, x) : termFactory.getFunctionalTerm(name, x, y);
	}

	private Term data(OWLDataPropertyExpression p, Term x, Term y) {
		return termFactory.getFunctionalTerm(p.asOWLDataProperty().getIRI().getFragment(), x, y);
	}

	private static List<Term> list(Term atom) {
		List<Term> list = new ArrayList<Term>();
		list.add(atom);
		return list;
	}

	/** Parses a query Q(?0,...)<-A(?0),R(?0,"5"),...; null when it is not of that form. */
	public Clause getQuery(String text) {
		try {
			String[] parts = text.trim().split("<-", 2);
			if (parts.length != 2) {
				return null;
			}
			Term head = atom(parts[0].trim());
			List<Term> body = new ArrayList<Term>();
			String rest = parts[1].trim();
			int depth = 0, start = 0;
			for (int i = 0; i < rest.length(); i++) {
				char c = rest.charAt(i);
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				} else if (c == ',' && depth == 0) {
					body.add(atom(rest.substring(start, i).trim()));
					start = i + 1;
				}
			}
			body.add(atom(rest.substring(start).trim()));
			if (head == null || body.contains(null)) {
				return null;
			}
			return new Clause(body.toArray(new Term[body.size()]), head);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Term atom(String text) {
		int open = text.indexOf('(');
		if (open <= 0 || !text.endsWith(")")) {
			return null;
		}
		String name = text.substring(0, open).trim();
		String inner = text.substring(open + 1, text.length() - 1).trim();
		List<Term> arguments = new ArrayList<Term>();
		if (!inner.isEmpty()) {
			for (String argument : inner.split(",")) {
				argument = argument.trim();
				if (argument.startsWith("?")) {
					arguments.add(termFactory.getVariable(Integer.parseInt(argument.substring(1))));
				} else if (argument.isEmpty()) {
					return null;
				} else {
					arguments.add(termFactory.getConstant(argument));
				}
			}
		}
		return termFactory.getFunctionalTerm(name, arguments.toArray(new Term[arguments.size()]));
	}
}
