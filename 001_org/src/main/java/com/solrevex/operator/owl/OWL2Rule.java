/*
 * Translates OWL axioms into LogicalRule objects by walking class expressions recursively: each
 * public call creates a Translator, feeds it the axioms one by one, calls finish(), and then
 * returns the rule list or appends it to the caller's list. Subclass-like axioms are split in two.
 * The subclass side becomes body alternatives (a union yields several rules). The superclass side
 * emits rules, constraints with an empty head, disjunctive heads or Skolem-term rules. The
 * Translator keeps state across axioms: a variable counter reset per axiom, a Skolem counter, a
 * map of fresh concepts, and the sets of class and property IRIs seen, which finish() needs for
 * the equality axioms. finish() must therefore run after the last axiom.
 */
package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAsymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataHasValue;
import org.semanticweb.owlapi.model.OWLDataMinCardinality;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalDataPropertyAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLIrreflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectUnionOf;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubPropertyChainOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;

/**
 * Translates OWL axioms directly (without a reasoner) into logical rules: unary atoms for classes,
 * binary atoms for properties, variables written <tt>?X..</tt>, individuals by their IRI.
 * <ul>
 * <li>{@link #translateKernel} keeps the function-free part: (disjunctive) rules and constraints,
 * and number restrictions through equality.</li>
 * <li>{@link #translate} also turns existential restrictions in superclasses into rules whose head
 * holds a Skolem term <tt>?fN(X)</tt> as second argument (a complex filler gets a fresh concept under
 * {@link #NEW_ATOMIC_PREFIX}).</li>
 * </ul>
 * Equality as in the KAON2 translation: under the unique name assumption a derived equality becomes
 * an inequality constraint; otherwise the head holds {@link #EQUAL_IRI}, or with axiomatized
 * equality {@link #UNIFORM_EQ_IRI} plus reflexivity, symmetry, transitivity and Leibniz rules.
 * Axioms outside these forms are skipped.
 */
public class OWL2Rule {

	/**
	 * Namespace of the built-in predicates; the three IRIs below append NEQ, EQ and UNIFORMEQ to
	 * it.
	 */
	public static final String BUILTIN_PREFIX = "http://localhost/buildin#";

	/** The inequality built-in (also {@link OWL2Datalog#NOT_EQUAL_IRI}). */
	public static final IRI NOT_EQUAL_IRI = IRI.create(BUILTIN_PREFIX + "NEQ");

	/**
	 * Head predicate of a derived equality when the unique name assumption is off and equality is
	 * not axiomatized; with axiomatized equality finish() turns it into a body literal that feeds
	 * UNIFORM_EQ_IRI.
	 */
	public static final IRI EQUAL_IRI = IRI.create(BUILTIN_PREFIX + "EQ");

	/**
	 * Head predicate of derived equalities when equality is axiomatized; finish() derives it from
	 * EQ, makes it symmetric and transitive, and lets it substitute into every class and property
	 * seen.
	 */
	public static final IRI UNIFORM_EQ_IRI = IRI.create(BUILTIN_PREFIX + "UNIFORMEQ");

	/**
	 * Namespace of fresh concepts naming complex existential fillers, numbered N1, N2, ... in
	 * order of first use; concept() keeps them out of the Leibniz rules.
	 */
	public static final String NEW_ATOMIC_PREFIX = "http://localhost/newatomic#";

	/** Translates the TBox and RBox of the ontology, Skolem terms included (the ABox stays data). */
	public static List<LogicalRule> translate(OWLOntology ontology, boolean adoptUNA, boolean axiomatizeEQ) {
		// kernel is false here, so existential heads produce rules with Skolem terms.
		Translator translator = new Translator(false, adoptUNA, axiomatizeEQ);
		for (OWLAxiom axiom : ontology.getAxioms()) {
			translator.translate(axiom);
		}
		// The equality axioms depend on every predicate seen across all axioms, so they can only
		// be added after the loop.
		translator.finish();
		return translator.rules;
	}

	public static void translateKernel(OWLOntology ontology, List<LogicalRule> rules, boolean adoptUNA,
			boolean axiomatizeEQ) {
		// Declarations, assertions and other axiom kinds that translate() does not match produce
		// no rule.
		translateKernel(ontology.getAxioms(), rules, adoptUNA, axiomatizeEQ);
	}

	/** Adds the function-free rules and constraints of the axioms to the list. */
	public static void translateKernel(Collection<? extends OWLAxiom> axioms, List<LogicalRule> rules,
			boolean adoptUNA, boolean axiomatizeEQ) {
		// kernel is true, so existential() returns at once and no rule with a Skolem term is made.
		Translator translator = new Translator(true, adoptUNA, axiomatizeEQ);
		for (OWLAxiom axiom : axioms) {
			translator.translate(axiom);
		}
		translator.finish();
		// Appends, so the caller's list may already hold other rules.
		rules.addAll(translator.rules);
	}

	/** A conjunction of body literals and the variable counter used to make it. */
	private static class Body {
		final List<Literal> literals = new ArrayList<Literal>();

		/**
		 * Copies the list but shares the Literal objects, so a body used by several rules can be
		 * extended in its copy without changing the original.
		 */
		Body copy() {
			Body copy = new Body();
			copy.literals.addAll(literals);
			return copy;
		}
	}

	/**
	 * One instance per translation run: rules, predicate sets, Skolem numbers and fresh concepts
	 * accumulate over every axiom passed to translate().
	 */
	static class Translator {
		final boolean kernel;
		final boolean adoptUNA;
		final boolean axiomatizeEQ;
		final List<LogicalRule> rules = new ArrayList<LogicalRule>();
		/**
		 * TreeSets keep the IRIs sorted, so finish() emits the Leibniz rules in a fixed order.
		 */
		final Set<IRI> classes = new TreeSet<IRI>();
		final Set<IRI> objectProperties = new TreeSet<IRI>();
		final Set<IRI> dataProperties = new TreeSet<IRI>();
		/**
		 * Maps each complex existential filler to its fresh concept, so a filler met again reuses
		 * the same name and its defining rules are emitted once.
		 */
		final Map<OWLClassExpression, IRI> fresh = new HashMap<OWLClassExpression, IRI>();
		/**
		 * Set by equality() when a rule with an EQ or UNIFORMEQ head is made; finish() does
		 * nothing without it.
		 */
		boolean hasEquality;
		/**
		 * Counts Skolem functions over the whole run, so each existential head gets a new function
		 * ?f1, ?f2, ...
		 */
		int skolems;
		/**
		 * Reset per axiom, per disjoint pair and per subclass pair, so the variables of each rule
		 * group restart at ?X0.
		 */
		int variables;
		/**
		 * Stored in every rule made while this axiom is translated; finish() clears it because its
		 * rules come from no single axiom.
		 */
		OWLAxiom origin;

		Translator(boolean kernel, boolean adoptUNA, boolean axiomatizeEQ) {
			this.kernel = kernel;
			this.adoptUNA = adoptUNA;
			this.axiomatizeEQ = axiomatizeEQ;
		}

		/**
		 * Post-increment: after a reset the first two calls give ?X0 and ?X1.
		 */
		String newVar() {
			return "?X" + (variables++);
		}

		void translate(OWLAxiom axiom) {
			origin = axiom;
			variables = 0;
			if (axiom instanceof OWLSubClassOfAxiom) {
				OWLSubClassOfAxiom a = (OWLSubClassOfAxiom) axiom;
				subClassOf(a.getSubClass(), a.getSuperClass());
			} else if (axiom instanceof OWLEquivalentClassesAxiom) {
				// Each equivalence is split into subclass pairs, so both directions are
				// translated.
				for (OWLSubClassOfAxiom a : ((OWLEquivalentClassesAxiom) axiom).asOWLSubClassOfAxioms()) {
					subClassOf(a.getSubClass(), a.getSuperClass());
				}
			} else if (axiom instanceof OWLDisjointClassesAxiom) {
				// Each pair i<j gives constraints (empty head) whose body puts x in both classes;
				// three classes A, B, C give the pairs (A,B), (A,C), (B,C), each multiplied by the
				// body alternatives of any union.
				List<OWLClassExpression> list = ((OWLDisjointClassesAxiom) axiom).getClassExpressionsAsList();
				for (int i = 0; i < list.size(); i++) {
					for (int j = i + 1; j < list.size(); j++) {
						variables = 0;
						String x = newVar();
						List<Body> bodies1 = body(list.get(i), x);
						List<Body> bodies2 = body(list.get(j), x);
						// A class that cannot stand in a body skips only this pair, not the whole
						// axiom.
						if (bodies1 == null || bodies2 == null) {
							continue;
						}
						for (Body b1 : bodies1) {
							for (Body b2 : bodies2) {
								Body b = b1.copy();
								b.literals.addAll(b2.literals);
								add(new ArrayList<Literal>(), b);
							}
						}
					}
				}
			} else if (axiom instanceof OWLObjectPropertyDomainAxiom) {
				OWLObjectPropertyDomainAxiom a = (OWLObjectPropertyDomainAxiom) axiom;
				String x = newVar(), y = newVar();
				Body b = new Body();
				// Domain: p(x,y) implies x in the domain; head() may split this into several rules
				// or constraints.
				b.literals.add(role(a.getProperty(), x, y));
				head(a.getDomain(), x, b);
			} else if (axiom instanceof OWLObjectPropertyRangeAxiom) {
				OWLObjectPropertyRangeAxiom a = (OWLObjectPropertyRangeAxiom) axiom;
				String x = newVar(), y = newVar();
				Body b = new Body();
				b.literals.add(role(a.getProperty(), x, y));
				// Same as the domain case, but the class is asserted of the second argument y.
				head(a.getRange(), y, b);
			} else if (axiom instanceof OWLDataPropertyDomainAxiom) {
				OWLDataPropertyDomainAxiom a = (OWLDataPropertyDomainAxiom) axiom;
				String x = newVar(), y = newVar();
				Body b = new Body();
				b.literals.add(data(a.getProperty(), x, y));
				head(a.getDomain(), x, b);
			} else if (axiom instanceof OWLSubObjectPropertyOfAxiom) {
				OWLSubObjectPropertyOfAxiom a = (OWLSubObjectPropertyOfAxiom) axiom;
				subRole(a.getSubProperty(), a.getSuperProperty());
			} else if (axiom instanceof OWLEquivalentObjectPropertiesAxiom) {
				for (OWLSubObjectPropertyOfAxiom a : ((OWLEquivalentObjectPropertiesAxiom) axiom).asSubObjectPropertyOfAxioms()) {
					subRole(a.getSubProperty(), a.getSuperProperty());
				}
			} else if (axiom instanceof OWLInverseObjectPropertiesAxiom) {
				OWLInverseObjectPropertiesAxiom a = (OWLInverseObjectPropertiesAxiom) axiom;
				// p inverse of q gives p(x,y) -> q(y,x) and q(x,y) -> p(y,x); role() swaps the
				// arguments of the inverse expression.
				subRole(a.getFirstProperty(), a.getSecondProperty().getInverseProperty());
				subRole(a.getSecondProperty(), a.getFirstProperty().getInverseProperty());
			} else if (axiom instanceof OWLSymmetricObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLSymmetricObjectPropertyAxiom) axiom).getProperty();
				// Symmetry is the subproperty rule p(?X,?Y) -> p(?Y,?X).
				subRole(p, p.getInverseProperty());
			} else if (axiom instanceof OWLTransitiveObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLTransitiveObjectPropertyAxiom) axiom).getProperty();
				// Transitivity: p(?X0,?X1), p(?X1,?X2) -> p(?X0,?X2).
				String x = newVar(), y = newVar(), z = newVar();
				Body b = new Body();
				b.literals.add(role(p, x, y));
				b.literals.add(role(p, y, z));
				add(list(role(p, x, z)), b);
			} else if (axiom instanceof OWLSubPropertyChainOfAxiom) {
				OWLSubPropertyChainOfAxiom a = (OWLSubPropertyChainOfAxiom) axiom;
				// Consecutive chain links share a variable; for the chain p1 p2 the result is
				// p1(?X0,?X1), p2(?X1,?X2) -> sup(?X0,?X2).
				String first = newVar(), x = first;
				Body b = new Body();
				for (OWLObjectPropertyExpression p : a.getPropertyChain()) {
					String y = newVar();
					b.literals.add(role(p, x, y));
					x = y;
				}
				add(list(role(a.getSuperProperty(), first, x)), b);
			} else if (axiom instanceof OWLDisjointObjectPropertiesAxiom) {
				List<OWLObjectPropertyExpression> list = new ArrayList<OWLObjectPropertyExpression>(
						((OWLDisjointObjectPropertiesAxiom) axiom).getProperties());
				for (int i = 0; i < list.size(); i++) {
					for (int j = i + 1; j < list.size(); j++) {
						Body b = new Body();
						// Fixed names ?X and ?Y are enough because each pair is a separate
						// constraint.
						b.literals.add(role(list.get(i), "?X", "?Y"));
						b.literals.add(role(list.get(j), "?X", "?Y"));
						add(new ArrayList<Literal>(), b);
					}
				}
			} else if (axiom instanceof OWLAsymmetricObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLAsymmetricObjectPropertyAxiom) axiom).getProperty();
				Body b = new Body();
				b.literals.add(role(p, "?X", "?Y"));
				b.literals.add(role(p, "?Y", "?X"));
				add(new ArrayList<Literal>(), b);
			} else if (axiom instanceof OWLIrreflexiveObjectPropertyAxiom) {
				Body b = new Body();
				// The constraint forbids any p-edge from an individual to itself.
				b.literals.add(role(((OWLIrreflexiveObjectPropertyAxiom) axiom).getProperty(), "?X", "?X"));
				add(new ArrayList<Literal>(), b);
			} else if (axiom instanceof OWLFunctionalObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLFunctionalObjectPropertyAxiom) axiom).getProperty();
				Body b = new Body();
				b.literals.add(role(p, "?X", "?Y"));
				b.literals.add(role(p, "?X", "?Z"));
				// Two p-successors of one subject must be equal; equality() decides the form the
				// rule takes.
				equality("?Y", "?Z", b);
			} else if (axiom instanceof OWLInverseFunctionalObjectPropertyAxiom) {
				OWLObjectPropertyExpression p = ((OWLInverseFunctionalObjectPropertyAxiom) axiom).getProperty();
				Body b = new Body();
				// The inverse-functional case mirrors the functional one: two p-predecessors of ?X
				// must be equal.
				b.literals.add(role(p, "?Y", "?X"));
				b.literals.add(role(p, "?Z", "?X"));
				equality("?Y", "?Z", b);
			} else if (axiom instanceof OWLSubDataPropertyOfAxiom) {
				OWLSubDataPropertyOfAxiom a = (OWLSubDataPropertyOfAxiom) axiom;
				Body b = new Body();
				b.literals.add(data(a.getSubProperty(), "?X", "?Y"));
				add(list(data(a.getSuperProperty(), "?X", "?Y")), b);
			} else if (axiom instanceof OWLEquivalentDataPropertiesAxiom) {
				List<OWLDataPropertyExpression> list = new ArrayList<OWLDataPropertyExpression>(
						((OWLEquivalentDataPropertiesAxiom) axiom).getProperties());
				for (OWLDataPropertyExpression p : list) {
					for (OWLDataPropertyExpression q : list) {
						// Compares by reference, so each ordered pair of properties gives a rule;
						// three equivalent properties give six rules.
						if (p != q) {
							Body b = new Body();
							b.literals.add(data(p, "?X", "?Y"));
							add(list(data(q, "?X", "?Y")), b);
						}
					}
				}
			} else if (axiom instanceof OWLDisjointDataPropertiesAxiom) {
				List<OWLDataPropertyExpression> list = new ArrayList<OWLDataPropertyExpression>(
						((OWLDisjointDataPropertiesAxiom) axiom).getProperties());
				for (int i = 0; i < list.size(); i++) {
					for (int j = i + 1; j < list.size(); j++) {
						Body b = new Body();
						b.literals.add(data(list.get(i), "?X", "?Y"));
						b.literals.add(data(list.get(j), "?X", "?Y"));
						add(new ArrayList<Literal>(), b);
					}
				}
			} else if (axiom instanceof OWLFunctionalDataPropertyAxiom) {
				OWLDataPropertyExpression p = ((OWLFunctionalDataPropertyAxiom) axiom).getProperty();
				Body b = new Body();
				b.literals.add(data(p, "?X", "?Y"));
				b.literals.add(data(p, "?X", "?Z"));
				equality("?Y", "?Z", b);
			}
		}

		/**
		 * sub(?X,?Y) -> sup(?X,?Y); role() swaps the arguments of either side when it is an
		 * inverse.
		 */
		private void subRole(OWLObjectPropertyExpression sub, OWLObjectPropertyExpression sup) {
			Body b = new Body();
			b.literals.add(role(sub, "?X", "?Y"));
			add(list(role(sup, "?X", "?Y")), b);
		}

		/** sub is translated into a body (each alternative of a union is a rule of its own), sup into heads. */
		private void subClassOf(OWLClassExpression sub, OWLClassExpression sup) {
			// Resetting here lets each subclass pair of an equivalence restart at ?X0.
			variables = 0;
			String x = newVar();
			// null means the subclass cannot be a rule body, and an empty list (owl:Nothing) has
			// no alternatives; either way no rule is made.
			List<Body> bodies = body(sub, x);
			if (bodies == null) {
				return;
			}
			for (Body b : bodies) {
				// The same superclass is asserted once for each body alternative, giving separate
				// rules.
				head(sup, x, b);
			}
		}

		/**
		 * The alternatives of body conjunctions that express membership of x in the class; null when the
		 * class cannot stand in a rule body, an empty list when it is empty (owl:Nothing).
		 */
		private List<Body> body(OWLClassExpression c, String x) {
			List<Body> result = new ArrayList<Body>();
			if (c instanceof OWLClass) {
				OWLClass a = (OWLClass) c;
				// owl:Nothing has no alternatives, so nothing built from it yields a rule.
				if (a.isOWLNothing()) {
					return result;
				}
				Body b = new Body();
				// owl:Thing contributes an empty conjunction, which always holds.
				if (!a.isOWLThing()) {
					b.literals.add(concept(a.getIRI(), x));
				}
				result.add(b);
			} else if (c instanceof OWLObjectIntersectionOf) {
				// Starts from one empty conjunction and multiplies it by each operand's
				// alternatives: (A or B) and (C or D) gives four bodies, A,C; A,D; B,C; B,D. An
				// owl:Nothing operand empties the product.
				result.add(new Body());
				for (OWLClassExpression operand : ((OWLObjectIntersectionOf) c).getOperands()) {
					List<Body> parts = body(operand, x);
					if (parts == null) {
						return null;
					}
					List<Body> product = new ArrayList<Body>();
					for (Body left : result) {
						for (Body right : parts) {
							Body b = left.copy();
							b.literals.addAll(right.literals);
							product.add(b);
						}
					}
					result = product;
				}
			} else if (c instanceof OWLObjectUnionOf) {
				// A union concatenates the operands' alternatives, so each becomes a rule of its
				// own.
				for (OWLClassExpression operand : ((OWLObjectUnionOf) c).getOperands()) {
					List<Body> parts = body(operand, x);
					if (parts == null) {
						return null;
					}
					result.addAll(parts);
				}
			} else if (c instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom s = (OWLObjectSomeValuesFrom) c;
				// Some-values-from is treated as a minimum cardinality of 1.
				return successor(s.getProperty(), s.getFiller(), x, 1);
			} else if (c instanceof OWLObjectMinCardinality) {
				OWLObjectMinCardinality s = (OWLObjectMinCardinality) c;
				return successor(s.getProperty(), s.getFiller(), x, s.getCardinality());
			} else if (c instanceof OWLObjectHasValue) {
				OWLObjectHasValue h = (OWLObjectHasValue) c;
				// An anonymous individual has no IRI to use as a constant, so the class cannot
				// stand in a body.
				if (h.getValue().isAnonymous()) {
					return null;
				}
				Body b = new Body();
				b.literals.add(role(h.getProperty(), x, individual(h.getValue())));
				result.add(b);
			} else if (c instanceof OWLDataSomeValuesFrom) {
				Body b = new Body();
				// Only the existence of a value is stated; the data range is not translated.
				b.literals.add(data(((OWLDataSomeValuesFrom) c).getProperty(), x, newVar()));
				result.add(b);
			} else if (c instanceof OWLDataMinCardinality && ((OWLDataMinCardinality) c).getCardinality() > 0) {
				Body b = new Body();
				b.literals.add(data(((OWLDataMinCardinality) c).getProperty(), x, newVar()));
				result.add(b);
			} else if (c instanceof OWLDataHasValue) {
				OWLDataHasValue h = (OWLDataHasValue) c;
				Body b = new Body();
				// The value becomes its quoted lexical form (see literal()).
				b.literals.add(data(h.getProperty(), x, literal(h.getValue())));
				result.add(b);
			} else {
				return null;
			}
			return result;
		}

		/** At least n distinct successors of x over p in the filler. */
		private List<Body> successor(OWLObjectPropertyExpression p, OWLClassExpression filler, String x, int n) {
			List<Body> result = new ArrayList<Body>();
			// A count of zero or less is always met, so the result is a single empty conjunction.
			if (n <= 0) {
				result.add(new Body());
				return result;
			}
			result.add(new Body());
			List<String> ys = new ArrayList<String>();
			// For each of the n successors, adds p(x,y), the filler's literals on y, and y != each
			// earlier successor. With n=2 and filler A the result is p(x,y1), A(y1), p(x,y2),
			// A(y2), NEQ(y1,y2); union fillers multiply the alternatives.
			for (int i = 0; i < n; i++) {
				String y = newVar();
				List<Body> parts = body(filler, y);
				// If the filler cannot be a body, the whole restriction cannot be either.
				if (parts == null) {
					return null;
				}
				List<Body> product = new ArrayList<Body>();
				for (Body left : result) {
					for (Body right : parts) {
						Body b = left.copy();
						b.literals.add(role(p, x, y));
						b.literals.addAll(right.literals);
						for (String other : ys) {
							b.literals.add(new Literal(NOT_EQUAL_IRI, other, y));
						}
						product.add(b);
					}
				}
				result = product;
				ys.add(y);
			}
			return result;
		}

		/** Adds the rules saying that the body implies membership of x in the class. */
		private void head(OWLClassExpression c, String x, Body b) {
			if (c instanceof OWLClass) {
				OWLClass a = (OWLClass) c;
				// Membership in owl:Thing holds anyway, so no rule is needed.
				if (a.isOWLThing()) {
					return;
				}
				// An owl:Nothing head turns the body into a constraint.
				add(a.isOWLNothing() ? new ArrayList<Literal>() : list(concept(a.getIRI(), x)), b);
			} else if (c instanceof OWLObjectIntersectionOf) {
				// A conjunction in the head gives one set of rules per conjunct, all with the same
				// body.
				for (OWLClassExpression operand : ((OWLObjectIntersectionOf) c).getOperands()) {
					head(operand, x, b);
				}
			} else if (c instanceof OWLObjectComplementOf) {
				// x in not C becomes a constraint of the body plus C(x), one for each alternative
				// of C; if C cannot be a body, nothing is added.
				List<Body> bodies = body(((OWLObjectComplementOf) c).getOperand(), x);
				if (bodies == null) {
					return;
				}
				for (Body extra : bodies) {
					Body nb = b.copy();
					nb.literals.addAll(extra.literals);
					add(new ArrayList<Literal>(), nb);
				}
			} else if (c instanceof OWLObjectUnionOf) {
				// Class operands form a disjunctive head, and a negated class moves to the body,
				// so A or not B under body b becomes A :- b, B(x). owl:Nothing operands are
				// dropped. An owl:Thing operand, or any other kind of operand, ends the method
				// with no rule. If no class operand remains, the result is a constraint.
				List<Literal> heads = new ArrayList<Literal>();
				Body nb = b.copy();
				for (OWLClassExpression operand : ((OWLObjectUnionOf) c).getOperands()) {
					if (operand instanceof OWLClass && !operand.isOWLThing() && !operand.isOWLNothing()) {
						heads.add(concept(((OWLClass) operand).getIRI(), x));
					} else if (operand instanceof OWLObjectComplementOf
							&& ((OWLObjectComplementOf) operand).getOperand() instanceof OWLClass) {
						OWLClass a = (OWLClass) ((OWLObjectComplementOf) operand).getOperand();
						nb.literals.add(concept(a.getIRI(), x));
					} else if (operand.isOWLThing()) {
						return;
					} else if (!operand.isOWLNothing()) {
						return;
					}
				}
				add(heads, nb);
			} else if (c instanceof OWLObjectAllValuesFrom) {
				OWLObjectAllValuesFrom a = (OWLObjectAllValuesFrom) c;
				// The role moves into the body: x in all p.C becomes body, p(x,y) -> C(y), applied
				// recursively to the filler.
				String y = newVar();
				Body nb = b.copy();
				nb.literals.add(role(a.getProperty(), x, y));
				head(a.getFiller(), y, nb);
			} else if (c instanceof OWLObjectMaxCardinality) {
				OWLObjectMaxCardinality m = (OWLObjectMaxCardinality) c;
				maxCardinality(m.getProperty(), m.getFiller(), m.getCardinality(), x, b);
			} else if (c instanceof OWLObjectExactCardinality) {
				OWLObjectExactCardinality e = (OWLObjectExactCardinality) c;
				// Exact n always adds the at-most part; only n=1 also adds the existential, so
				// larger exact counts get no existence rule.
				maxCardinality(e.getProperty(), e.getFiller(), e.getCardinality(), x, b);
				if (e.getCardinality() == 1) {
					existential(e.getProperty(), e.getFiller(), x, b);
				}
			} else if (c instanceof OWLObjectHasValue) {
				OWLObjectHasValue h = (OWLObjectHasValue) c;
				// Anonymous individuals are skipped, as in body().
				if (!h.getValue().isAnonymous()) {
					add(list(role(h.getProperty(), x, individual(h.getValue()))), b);
				}
			} else if (c instanceof OWLDataHasValue) {
				OWLDataHasValue h = (OWLDataHasValue) c;
				add(list(data(h.getProperty(), x, literal(h.getValue()))), b);
			} else if (c instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom s = (OWLObjectSomeValuesFrom) c;
				existential(s.getProperty(), s.getFiller(), x, b);
			} else if (c instanceof OWLObjectMinCardinality && ((OWLObjectMinCardinality) c).getCardinality() == 1) {
				OWLObjectMinCardinality s = (OWLObjectMinCardinality) c;
				existential(s.getProperty(), s.getFiller(), x, b);
			}
		}

		/** x has a p-successor in the filler: a Skolem term (full translation only). */
		private void existential(OWLObjectPropertyExpression p, OWLClassExpression filler, String x, Body b) {
			// Nothing is produced in kernel mode, nor for an inverse property, because the Skolem
			// atom always runs from x to the term over a named property.
			if (kernel || p.isAnonymous()) {
				return;
			}
			// The term drops the leading '?' of x: with x=?X0 and the third Skolem of the run it
			// is ?f3(X0).
			String skolem = "?f" + (++skolems) + "(" + x.substring(1) + ")";
			add(list(new Literal(iri(p.getNamedProperty()), x, skolem)), b);
			// A named class filler is asserted directly of the Skolem term; an owl:Thing filler
			// needs no further rule.
			if (filler instanceof OWLClass && !filler.isOWLThing()) {
				head(filler, skolem, b);
			} else if (!filler.isOWLThing()) {
				// A complex filler is named by a fresh concept, whose defining rules fresh(y) ->
				// filler(y) are emitted once, on first use; every later use only asserts the fresh
				// concept of the Skolem term.
				IRI freshIRI = fresh.get(filler);
				if (freshIRI == null) {
					// Numbering follows the map size, so the k-th distinct filler becomes Nk.
					freshIRI = IRI.create(NEW_ATOMIC_PREFIX + "N" + (fresh.size() + 1));
					fresh.put(filler, freshIRI);
					OWLAxiom saved = origin;
					int savedVariables = variables;
					// The defining rules get their own body starting at ?X0; restoring the counter
					// afterwards keeps the caller's later variables distinct from those it already
					// used.
					variables = 0;
					String y = newVar();
					Body nb = new Body();
					nb.literals.add(concept(freshIRI, y));
					head(filler, y, nb);
					origin = saved;
					variables = savedVariables;
				}
				add(list(concept(freshIRI, skolem)), b);
			}
		}

		/** At most n p-successors of x in the filler: n+1 of them must be equal (or the body is inconsistent). */
		private void maxCardinality(OWLObjectPropertyExpression p, OWLClassExpression filler, int n, String x, Body b) {
			Body nb = b.copy();
			List<String> ys = new ArrayList<String>();
			// Builds n+1 successors of x, each placed in the filler. A filler with no body
			// alternative (owl:Nothing), several alternatives (a union) or none at all drops the
			// restriction.
			for (int i = 0; i <= n; i++) {
				String y = newVar();
				List<Body> parts = body(filler, y);
				if (parts == null || parts.size() != 1) {
					return;
				}
				nb.literals.add(role(p, x, y));
				nb.literals.addAll(parts.get(0).literals);
				ys.add(y);
			}
			// n=0: any successor in the filler contradicts the body, so a constraint. n=1: the two
			// successors must be equal. n>=2: n+1 pairwise distinct successors form a constraint;
			// n=2 adds NEQ for the 3 pairs.
			if (n == 0) {
				add(new ArrayList<Literal>(), nb);
			} else if (n == 1) {
				equality(ys.get(0), ys.get(1), nb);
			} else {
				for (int i = 0; i < ys.size(); i++) {
					for (int j = i + 1; j < ys.size(); j++) {
						nb.literals.add(new Literal(NOT_EQUAL_IRI, ys.get(i), ys.get(j)));
					}
				}
				add(new ArrayList<Literal>(), nb);
			}
		}

		/** The body implies y = z, as the equality settings say. */
		private void equality(String y, String z, Body b) {
			Body nb = b.copy();
			// Under the unique name assumption two names are always distinct, so adding y != z
			// turns the rule into a constraint.
			if (adoptUNA) {
				nb.literals.add(new Literal(NOT_EQUAL_IRI, y, z));
				add(new ArrayList<Literal>(), nb);
			} else if (axiomatizeEQ) {
				// The NEQ guard stops the rule from firing when y and z are already the same term;
				// in this branch it is put first in the body.
				nb.literals.add(0, new Literal(NOT_EQUAL_IRI, y, z));
				hasEquality = true;
				add(list(new Literal(UNIFORM_EQ_IRI, y, z)), nb);
			} else {
				nb.literals.add(new Literal(NOT_EQUAL_IRI, y, z));
				hasEquality = true;
				add(list(new Literal(EQUAL_IRI, y, z)), nb);
			}
		}

		/**
		 * Copies the head and body into a new rule, so later changes to the caller's lists do not
		 * reach it; the rule records the current origin.
		 */
		private void add(List<Literal> head, Body b) {
			LogicalRule rule = new LogicalRule();
			rule.head.addAll(head);
			rule.body.addAll(b.literals);
			rule.origin = origin;
			rules.add(rule);
		}

		/** With axiomatized equality: uniform equality is an equivalence relation and the Leibniz law holds. */
		void finish() {
			// Runs only with axiomatized equality and at least one derived equality; otherwise no
			// extra rules are added.
			if (!hasEquality || !axiomatizeEQ) {
				return;
			}
			origin = null;
			Body b = new Body();
			// EQ facts feed uniform equality.
			b.literals.add(new Literal(EQUAL_IRI, "?X", "?Y"));
			add(list(new Literal(UNIFORM_EQ_IRI, "?X", "?Y")), b);
			b = new Body();
			// Symmetry and the transitivity below are guarded by NEQ, so they derive only pairs of
			// distinct terms.
			b.literals.add(new Literal(NOT_EQUAL_IRI, "?X", "?Y"));
			b.literals.add(new Literal(UNIFORM_EQ_IRI, "?Y", "?X"));
			add(list(new Literal(UNIFORM_EQ_IRI, "?X", "?Y")), b);
			b = new Body();
			b.literals.add(new Literal(NOT_EQUAL_IRI, "?X", "?Y"));
			b.literals.add(new Literal(UNIFORM_EQ_IRI, "?X", "?Z"));
			b.literals.add(new Literal(UNIFORM_EQ_IRI, "?Z", "?Y"));
			add(list(new Literal(UNIFORM_EQ_IRI, "?X", "?Y")), b);
			// Leibniz rules: UNIFORMEQ(X,Y), C(Y) -> C(X) for each class seen. With 2 classes, 3
			// object properties and 1 data property, finish adds 3 + 2 + 6 + 1 = 12 rules.
			for (IRI c : classes) {
				b = new Body();
				b.literals.add(new Literal(UNIFORM_EQ_IRI, "?X", "?Y"));
				b.literals.add(new Literal(c, "?Y"));
				add(list(new Literal(c, "?X")), b);
			}
			// Object properties substitute in both argument positions, so each gives two rules.
			for (IRI p : objectProperties) {
				b = new Body();
				b.literals.add(new Literal(UNIFORM_EQ_IRI, "?X", "?Y"));
				b.literals.add(new Literal(p, "?Y", "?Z"));
				add(list(new Literal(p, "?X", "?Z")), b);
				b = new Body();
				b.literals.add(new Literal(UNIFORM_EQ_IRI, "?X", "?Y"));
				b.literals.add(new Literal(p, "?Z", "?Y"));
				add(list(new Literal(p, "?Z", "?X")), b);
			}
			// Data properties substitute only in the subject position, since the values are not
			// individuals.
			for (IRI p : dataProperties) {
				b = new Body();
				b.literals.add(new Literal(UNIFORM_EQ_IRI, "?X", "?Y"));
				b.literals.add(new Literal(p, "?Y", "?Z"));
				add(list(new Literal(p, "?X", "?Z")), b);
			}
		}

		private Literal concept(IRI c, String x) {
			// Fresh concepts stay out of classes, so finish() adds no Leibniz rules for them.
			if (!c.toString().startsWith(NEW_ATOMIC_PREFIX)) {
				classes.add(c);
			}
			return new Literal(c, x);
		}

		private Literal role(OWLObjectPropertyExpression p, String x, String y) {
			OWLObjectProperty named = p.getNamedProperty();
			objectProperties.add(named.getIRI());
			// An inverse expression is written over the named property with its arguments swapped:
			// inverse(p)(x,y) becomes p(y,x). The named IRI is recorded in either case.
			return p.isAnonymous() ? new Literal(named.getIRI(), y, x) : new Literal(named.getIRI(), x, y);
		}

		private Literal data(OWLDataPropertyExpression p, String x, String y) {
			OWLDataProperty named = p.asOWLDataProperty();
			dataProperties.add(named.getIRI());
			return new Literal(named.getIRI(), x, y);
		}

		private static IRI iri(OWLObjectProperty p) {
			return p.getIRI();
		}

		private static String individual(OWLIndividual individual) {
			// Named individuals become their IRI string as a constant; callers filter out
			// anonymous ones first.
			return individual.asOWLNamedIndividual().getIRI().toString();
		}

		private static String literal(OWLLiteral literal) {
			// Keeps only the lexical form in double quotes; the datatype and language tag are
			// dropped.
			return "\"" + literal.getLiteral() + "\"";
		}

		private static List<Literal> list(Literal literal) {
			List<Literal> list = new ArrayList<Literal>();
			list.add(literal);
			return list;
		}
	}
}
