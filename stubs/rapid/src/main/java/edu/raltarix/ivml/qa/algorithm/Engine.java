// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): imports the DL-Lite_R part
// of an ontology as clauses with one body atom (A(X) :- B(X), A(X) :- R(X,Y), R(X,E) :- A(X) with E existential,
// S(X,Y) :- R(X,Y) ...; other logical axioms are ignored) and rewrites one-atom queries: every atom from which the
// query atom follows by these clauses, an existential head matching only an argument the query leaves unbound
// (written _).
package edu.raltarix.ivml.qa.algorithm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLLogicalAxiom;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;

import edu.raltarix.ivml.common.dl.LoadedOntology;
import edu.raltarix.ivml.common.lp.Atom;
import edu.raltarix.ivml.common.lp.Clause;
import edu.raltarix.ivml.common.lp.Predicate;
import edu.raltarix.ivml.common.lp.Term;
import edu.raltarix.ivml.common.lp.Variable;
import edu.raltarix.ivml.qa.lp.theory.LogicProgram;
import edu.raltarix.ivml.qa.owl.OWL2LogicTheory;

/**
 * importOntology replaces the theory and keeps the ontology whose handleIRI names every predicate,
 * so it must run before computeRewritings, which applies the stored one-atom clauses backwards
 * from the query atom, breadth first, until no new atom appears. An axiom for which translate
 * returns false is listed as ignored even when some of its clauses were already added, as with a
 * superclass like some P.A, whose role clause is kept.
 */
public class Engine {

	private static final Variable X = new Variable("X");
	private static final Variable Y = new Variable("Y");
	private static final Variable E = new Variable("E");
	private static final Variable UNBOUND = new Variable("_");

	private OWL2LogicTheory theory = new OWL2LogicTheory();
	private LoadedOntology ontology;

	public OWL2LogicTheory importOntology(LoadedOntology ontology, boolean tboxOnly) {
		this.ontology = ontology;
		theory = new OWL2LogicTheory();
		for (OWLLogicalAxiom axiom : ontology.getOntology().getLogicalAxioms()) {
			if (axiom.isOfType(org.semanticweb.owlapi.model.AxiomType.ABoxAxiomTypes)) {
				continue;
			}
			if (!translate(axiom)) {
				theory.getIgnoredAxioms().add(axiom);
			}
		}
		return theory;
	}

	public LogicProgram getCurrentTheory() {
		return theory.getProgram();
	}

	private boolean translate(OWLAxiom axiom) {
		if (axiom instanceof OWLSubClassOfAxiom) {
			OWLSubClassOfAxiom a = (OWLSubClassOfAxiom) axiom;
			return subClassOf(a.getSubClass(), a.getSuperClass());
		} else if (axiom instanceof OWLEquivalentClassesAxiom) {
			boolean all = true;
			for (OWLSubClassOfAxiom a : ((OWLEquivalentClassesAxiom) axiom).asOWLSubClassOfAxioms()) {
				all &= subClassOf(a.getSubClass(), a.getSuperClass());
			}
			return all;
		} else if (axiom instanceof OWLObjectPropertyDomainAxiom) {
			OWLObjectPropertyDomainAxiom a = (OWLObjectPropertyDomainAxiom) axiom;
			return subClassOf(a.getProperty(), X, a.getDomain());
		} else if (axiom instanceof OWLObjectPropertyRangeAxiom) {
			OWLObjectPropertyRangeAxiom a = (OWLObjectPropertyRangeAxiom) axiom;
			return subClassOf(a.getProperty().getInverseProperty(), X, a.getRange());
		} else if (axiom instanceof OWLDataPropertyDomainAxiom) {
			OWLDataPropertyDomainAxiom a = (OWLDataPropertyDomainAxiom) axiom;
			Atom body = new Atom(predicate(a.getProperty().asOWLDataProperty()), X, Y);
			return superClass(a.getDomain(), body);
		} else if (axiom instanceof OWLSubObjectPropertyOfAxiom) {
			OWLSubObjectPropertyOfAxiom a = (OWLSubObjectPropertyOfAxiom) axiom;
			add(role(a.getSuperProperty(), X, Y), role(a.getSubProperty(), X, Y));
			return true;
		} else if (axiom instanceof OWLEquivalentObjectPropertiesAxiom) {
			for (OWLSubObjectPropertyOfAxiom a : ((OWLEquivalentObjectPropertiesAxiom) axiom).asSubObjectPropertyOfAxioms()) {
				add(role(a.getSuperProperty(), X, Y), role(a.getSubProperty(), X, Y));
			}
			return true;
		} else if (axiom instanceof OWLInverseObjectPropertiesAxiom) {
			OWLInverseObjectPropertiesAxiom a = (OWLInverseObjectPropertiesAxiom) axiom;
			add(role(a.getSecondProperty(), Y, X), role(a.getFirstProperty(), X, Y));
			add(role(a.getFirstProperty(), Y, X), role(a.getSecondProperty(), X, Y));
			return true;
		} else if (axiom instanceof OWLSymmetricObjectPropertyAxiom) {
			OWLObjectPropertyExpression p = ((OWLSymmetricObjectPropertyAxiom) axiom).getProperty();
			add(role(p, Y, X), role(p, X, Y));
			return true;
		} else if (axiom instanceof OWLSubDataPropertyOfAxiom) {
			OWLSubDataPropertyOfAxiom a = (OWLSubDataPropertyOfAxiom) axiom;
			add(new Atom(predicate(a.getSuperProperty().asOWLDataProperty()), X, Y),
					new Atom(predicate(a.getSubProperty().asOWLDataProperty()), X, Y));
			return true;
		}
		return false;
	}

	/** A basic concept on the left (A, some P, some P-), anything the right allows. */
	private boolean subClassOf(OWLClassExpression sub, OWLClassExpression sup) {
		Atom body;
		if (sub instanceof OWLClass && !sub.isOWLThing() && !sub.isOWLNothing()) {
			body = new Atom(predicate((OWLClass) sub), X);
		} else if (sub instanceof OWLObjectSomeValuesFrom && ((OWLObjectSomeValuesFrom) sub).getFiller().isOWLThing()) {
			body = role(((OWLObjectSomeValuesFrom) sub).getProperty(), X, Y);
		} else if (sub instanceof OWLDataSomeValuesFrom) {
			body = new Atom(predicate(((OWLDataSomeValuesFrom) sub).getProperty().asOWLDataProperty()), X, Y);
		} else {
			return false;
		}
		return superClass(sup, body);
	}

	private boolean subClassOf(OWLObjectPropertyExpression p, Variable x, OWLClassExpression sup) {
		return superClass(sup, role(p, x, Y));
	}

	/** The body (on X) implies X is in the class: A, some P(.A), or an intersection of these. */
	private boolean superClass(OWLClassExpression sup, Atom body) {
		if (sup instanceof OWLClass && !sup.isOWLNothing()) {
			if (!sup.isOWLThing()) {
				add(new Atom(predicate((OWLClass) sup), X), body);
			}
			return true;
		} else if (sup instanceof OWLObjectSomeValuesFrom) {
			OWLObjectSomeValuesFrom s = (OWLObjectSomeValuesFrom) sup;
			add(role(s.getProperty(), X, E), body);
			return s.getFiller().isOWLThing();
		} else if (sup instanceof OWLObjectIntersectionOf) {
			boolean all = true;
			for (OWLClassExpression operand : ((OWLObjectIntersectionOf) sup).getOperands()) {
				all &= superClass(operand, body);
			}
			return all;
		}
		return false;
	}

	private void add(Atom head, Atom body) {
		Clause clause = new Clause(head, body);
		if (!theory.getProgram().getClauses().contains(clause)) {
			theory.getProgram().getClauses().add(clause);
		}
	}

	private Predicate predicate(OWLClass c) {
		return new Predicate(ontology.handleIRI(c), 1);
	}

	private Predicate predicate(OWLDataProperty p) {
		return new Predicate(ontology.handleIRI(p), 2);
	}

	private Atom role(OWLObjectPropertyExpression p, Variable x, Variable y) {
		Predicate predicate = new Predicate(ontology.handleIRI(p.getNamedProperty()), 2);
		return p.isAnonymous() ? new Atom(predicate, y, x) : new Atom(predicate, x, y);
	}

	/** The one-atom rewritings of the query (its own body atom included). */
	public ComputedRewriting computeRewritings(Clause query, boolean filter) {
		Set<Variable> distinguished = new LinkedHashSet<Variable>();
		for (int i = 0; i < query.getHead().getArguments().size(); i++) {
			distinguished.add((Variable) query.getHead().getArguments().getTerm(i));
		}
		Set<Atom> atoms = new LinkedHashSet<Atom>();
		Deque<Atom> queue = new ArrayDeque<Atom>();
		// Only the first body atom of the query is rewritten, and every result pairs the query
		// head with a single atom, so Q(X) :- A(X), R(X,Y) is treated here as Q(X) :- A(X); the
		// Rapid rewriter takes the whole conjunctive query.
		Atom start = normalize(query.getBodyAtomAt(0), distinguished);
		atoms.add(start);
		queue.add(start);
		while (!queue.isEmpty()) {
			Atom atom = queue.poll();
			for (Clause clause : theory.getProgram().getClauses()) {
				Atom rewritten = resolve(atom, clause, distinguished);
				if (rewritten != null && atoms.add(rewritten)) {
					queue.add(rewritten);
				}
			}
		}
		ComputedRewriting result = new ComputedRewriting();
		for (Atom atom : atoms) {
			result.getFilteredRewritings().add(new Clause(query.getHead(), atom));
		}
		return result;
	}

	private static Atom normalize(Atom atom, Set<Variable> distinguished) {
		Term[] terms = new Term[atom.getArguments().size()];
		for (int i = 0; i < terms.length; i++) {
			Term term = atom.getArguments().getTerm(i);
			terms[i] = distinguished.contains(term) ? term : UNBOUND;
		}
		return new Atom(atom.getPredicate(), terms);
	}

	/** The body atom of the clause under the substitution that makes its head the atom; null when none does. */
	private static Atom resolve(Atom atom, Clause clause, Set<Variable> distinguished) {
		Atom head = clause.getHead();
		if (!head.getPredicate().equals(atom.getPredicate())) {
			return null;
		}
		Atom body = clause.getBodyAtomAt(0);
		Set<Term> bodyTerms = new LinkedHashSet<Term>();
		for (int i = 0; i < body.getArguments().size(); i++) {
			bodyTerms.add(body.getArguments().getTerm(i));
		}
		Map<Term, Term> binding = new HashMap<Term, Term>();
		for (int i = 0; i < head.getArguments().size(); i++) {
			Term h = head.getArguments().getTerm(i);
			Term a = atom.getArguments().getTerm(i);
			if (!bodyTerms.contains(h)) {
				// an existential of the head matches only an unbound argument
				if (!a.equals(UNBOUND)) {
					return null;
				}
				continue;
			}
			Term bound = binding.get(h);
			if (bound != null && !bound.equals(a)) {
				return null;
			}
			binding.put(h, a);
		}
		List<Term> terms = new ArrayList<Term>();
		for (int i = 0; i < body.getArguments().size(); i++) {
			Term value = binding.get(body.getArguments().getTerm(i));
			terms.add(value == null ? UNBOUND : value);
		}
		return normalize(new Atom(body.getPredicate(), terms.toArray(new Term[terms.size()])), distinguished);
	}
}
