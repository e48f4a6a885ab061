/*
 * Converts OWL API axioms and class expressions into KAON2 axioms and descriptions, in an exact
 * mode and in a weakened mode. The exact mode (getKAON2AxiomList, getKAON2Axiom,
 * getKAON2Description) keeps bounds as they are. It handles one inverse property per axiom by
 * swapping in a fresh role and leaving an InverseObjectProperties side axiom in the static addon
 * field, which the list method emits right after the axiom. The weakened mode
 * (getWeakenedKAON2Axioms, weakenKAON2Description) tracks the polarity of each position, may put
 * owl:Thing or owl:Nothing in place of cardinality restrictions, and turns individual values into
 * classes named after them plus one rule per individual. In both modes an axiom that cannot be
 * mapped goes into an extra set, which is wrapped in a temporary ontology and handed to
 * OWL2Rule.translateKernel together with the caller's rule list.
 */
package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataAllValuesFrom;
import org.semanticweb.owlapi.model.OWLDataExactCardinality;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataMaxCardinality;
import org.semanticweb.owlapi.model.OWLDataMinCardinality;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalDataPropertyAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectOneOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectUnionOf;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;

/**
 * Translates OWLAPI axioms into KAON2 axioms. Axioms that cannot be expressed in KAON2
 * are collected and translated into kernel rules via OWL2Rule.
 */
public class OWL2KAON {
	
	public static final String NEW_ONTOLOGY = "http://localhost/NewOntology";
	/**
	 * Prefix for fresh roles; the counter value is appended with no separator, so the first fresh
	 * role of a run is this IRI followed by 1.
	 */
	public static final String NEW_ROLE_IRI = "http://localhost/addon#nr" ;
	/**
	 * Shared OWL API manager; besides supplying the data factory it creates, and later removes,
	 * the temporary ontology that carries the extra axioms.
	 */
	private static OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
	/**
	 * Data factory of that manager, set in the static block below; the weakened mode uses it to
	 * build substitute OWL subclass axioms for parts that fail to translate.
	 */
	private static OWLDataFactory factory = null;
	/**
	 * Side axiom produced by the most recent exact translation. getKAON2Axiom clears it on entry,
	 * and a fresh-role or disjoint-union case sets it. Because there is only one slot, a second
	 * inverse property inside the same axiom makes the translation fall back to the extra set.
	 */
	private static Axiom addon;
	/**
	 * Individuals met in a has-value restriction or an enumeration during weakening; each one
	 * later gets one rule for its class named with the _Nominal suffix.
	 */
	private static Set<OWLNamedIndividual> nominals;
	/**
	 * Counter behind fresh role IRIs; it is incremented before use, so after a reset the first
	 * fresh role is numbered 1.
	 */
	private static int newRoleCount = 0;
	
	static {
		// Static initialisers run in textual order, so the manager field above is already set when
		// its factory is taken here.
		factory = manager.getOWLDataFactory();
	}
	
	/**
	 * Translates each axiom exactly and returns the KAON2 axioms in input order, each followed by
	 * its side axiom when one was made. Axioms that fail are gathered and, if there are any,
	 * passed to OWL2Rule.translateKernel with extraRules, adoptUNA and axiomatizeEQ unchanged;
	 * whatever that call produces is not part of the returned list.
	 */
	public static List<Axiom> getKAON2AxiomList(Collection<OWLAxiom> owlAxioms, List<LogicalRule> extraRules, boolean adoptUNA, boolean axiomatizeEQ) throws OWLOntologyCreationException{
		// Resets fresh role numbering, so each run starts again at nr1 and fresh roles from
		// separate runs share IRIs.
		newRoleCount = 0;
		List<Axiom> axioms = new ArrayList<Axiom>();
		// A set, so an axiom that appears twice in the input is passed to the rule step only once,
		// although its translated twin would appear twice in the returned list.
		Set<OWLAxiom> extraAxioms = new HashSet<OWLAxiom>();
		for (final OWLAxiom ax : owlAxioms) {
			// getKAON2Axiom either returns an axiom or returns null after putting the input into
			// extraAxioms; addon must be read now, because the next call clears it.
			Axiom axiom = getKAON2Axiom(ax,extraAxioms);
			if (axiom != null){
				axioms.add(axiom);
				// The side axiom is read only after a successful translation; every failure branch
				// also resets it to null. Example: SubClassOf(A, ObjectSomeValuesFrom(inverse(r),
				// C)) yields SubClassOf(A, some nr1 C) followed by InverseObjectProperties(r,
				// nr1).
				if (addon != null)
					axioms.add(addon);
			}
		}
		// A temporary ontology is built only when something failed, and it is removed again after
		// translateKernel so the shared manager does not keep it between runs.
		if (extraAxioms.size()>0){
			OWLOntology onto = manager.createOntology(extraAxioms);
			OWL2Rule.translateKernel(onto, extraRules, adoptUNA, axiomatizeEQ);
			manager.removeOntology(onto);
		}
		return axioms;
	}
	
	/**
	 * Weakened counterpart of getKAON2AxiomList. Results go into a set, so duplicates vanish and
	 * input order is not kept. After the extra axioms are handed to OWL2Rule.translateKernel, one
	 * rule per collected individual is appended to extraRules, so the caller's list is changed in
	 * place.
	 */
	public static Set<Axiom> getWeakenedKAON2Axioms(Collection<OWLAxiom> owlAxioms, List<LogicalRule> extraRules, boolean adoptUNA, boolean axiomatizeEQ) throws OWLOntologyCreationException{
		newRoleCount = 0;
		// nominals is created only here; weakenKAON2Description and the single-axiom overload add
		// to it, so this method sets up the state they rely on before the loop runs.
		nominals = new HashSet<OWLNamedIndividual>();
		Set<Axiom> axioms = new HashSet<Axiom>();
		Set<OWLAxiom> extraAxioms = new HashSet<OWLAxiom>();
		for (final OWLAxiom ax : owlAxioms) {
			// Each call adds zero or more KAON2 axioms (an equivalence or a disjoint union can
			// yield several) and may add the axiom, or parts of it rebuilt as OWL axioms, to
			// extraAxioms.
			getWeakenedKAON2Axioms(ax, axioms, extraAxioms);
		}
		// Same rule step as the exact mode; it runs before the loop below, so the nominal rules
		// are appended after translateKernel returns.
		if (extraAxioms.size()>0){
			OWLOntology onto = manager.createOntology(extraAxioms);
			OWL2Rule.translateKernel(onto, extraRules, adoptUNA, axiomatizeEQ);
			manager.removeOntology(onto);
		}
		// The set holds each individual once, however many restrictions named it, so each gets
		// exactly one rule. Example: a restriction with value :a produced the class :a_Nominal,
		// and here the rule gets a head literal built from the IRI :a_Nominal with the single
		// argument :a.
		for (OWLNamedIndividual ind : nominals){
			LogicalRule r = new LogicalRule();
			// The suffix must match the one appended in weakenKAON2Description, or these rules
			// would name classes that no translated axiom uses.
			IRI iri = IRI.create(ind.getIRI().toString() + "_Nominal");
			r.head.add(new Literal(iri,new String[]{ind.getIRI().toString()}));
			extraRules.add(r);
		}
		return axioms;
	}

	/**
	 * Weakened translation of one axiom into the axioms set. Class expressions go through
	 * weakenKAON2Description with a polarity: false where the expression sits on the subclass
	 * side, true where it sits on the superclass side or is asserted. Apart from plain owl:Thing
	 * and owl:Nothing, Thing is produced only at true polarity and Nothing only at false. A null
	 * description or an inverse property sends the axiom, or substitute OWL subclass axioms, to
	 * extraAxioms when that set is non-null; unlike the exact mode no fresh roles or side axioms
	 * are made.
	 */
	public static void getWeakenedKAON2Axioms(OWLAxiom ax,
			Set<Axiom> axioms, Set<OWLAxiom> extraAxioms) {
		if (ax instanceof OWLSubClassOfAxiom) {
			OWLSubClassOfAxiom axiom = (OWLSubClassOfAxiom)ax;
			// The subclass side is weakened at false polarity and the superclass side at true.
			final Description d1 = weakenKAON2Description(axiom.getSubClass(),false);
			final Description d2 = weakenKAON2Description(axiom.getSuperClass(),true);
			// Both sides must translate; otherwise the whole axiom goes to the extra set, not only
			// the failing side.
			if (d1 != null && d2 != null)
				axioms.add(KAON2Manager.factory().subClassOf(d1, d2));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLDisjointClassesAxiom) {
			OWLDisjointClassesAxiom axiom = (OWLDisjointClassesAxiom)ax;
			boolean hasNull = false;
			// Every member is weakened at false polarity. All members are translated before
			// deciding, and any null sends the whole axiom to the extra set.
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression expr : axiom.getClassExpressions()) {
				descriptions.add(weakenKAON2Description(expr,false));
				if (descriptions.getLast() == null) hasNull = true;
			}
			if (!hasNull)
				axioms.add(KAON2Manager.factory().disjointClasses(descriptions));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLDataPropertyDomainAxiom) {
			OWLDataPropertyDomainAxiom axiom = (OWLDataPropertyDomainAxiom)ax;
			// The domain stands in a superclass position, so it is weakened at true polarity.
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			final Description d = weakenKAON2Description(axiom.getDomain(),true);
			if (d != null)
				axioms.add(KAON2Manager.factory().dataPropertyDomain(property, d));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLObjectPropertyDomainAxiom) {
			OWLObjectPropertyDomainAxiom axiom = (OWLObjectPropertyDomainAxiom)ax;
			// getNamedProperty gives r for both r and inverse(r), so the anonymous check below is
			// what keeps domains of inverse properties out of the KAON2 result.
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			final Description d = weakenKAON2Description(axiom.getDomain(),true);
			// An inverse property is not rewritten in this mode; such an axiom goes to the extra
			// set as a whole.
			if (d!=null && !axiom.getProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().objectPropertyDomain(property, d));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLEquivalentObjectPropertiesAxiom) {
			OWLEquivalentObjectPropertiesAxiom axiom = (OWLEquivalentObjectPropertiesAxiom)ax;
			List<ObjectProperty> properties = new ArrayList<ObjectProperty>();
			boolean valid = true;
			// Any inverse member makes the axiom invalid; the loop still visits the remaining
			// members, and the partly built list is then discarded.
			for (final OWLObjectPropertyExpression expr : axiom.getProperties()) {
				if (expr.isAnonymous()) valid = false;
				else properties.add(KAON2Manager.factory().objectProperty(expr.getNamedProperty().getIRI().toString()));
			}
			if (valid)
				axioms.add(KAON2Manager.factory().equivalentObjectProperties(properties));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLDifferentIndividualsAxiom) {
			OWLDifferentIndividualsAxiom axiom = (OWLDifferentIndividualsAxiom)ax;
			List<Individual> individuals = new ArrayList<Individual>();
			for (final OWLIndividual ind : axiom.getIndividuals()) {
				individuals.add(getKAON2Individual(ind));
			}
			axioms.add(KAON2Manager.factory().differentIndividuals(individuals));
		} else if (ax instanceof OWLObjectPropertyRangeAxiom) {
			OWLObjectPropertyRangeAxiom axiom = (OWLObjectPropertyRangeAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			// The range is weakened at true polarity, like a domain, and an inverse property again
			// sends the axiom to the extra set.
			final Description d = weakenKAON2Description(axiom.getRange(),true);
			if (d!=null && !axiom.getProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().objectPropertyRange(property, d));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLObjectPropertyAssertionAxiom) {
			OWLObjectPropertyAssertionAxiom axiom = (OWLObjectPropertyAssertionAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			final Individual i1 = getKAON2Individual(axiom.getSubject());
			final Individual i2 = getKAON2Individual(axiom.getObject());
			// A fact about inverse(r) becomes a fact about r with subject and object swapped, so
			// no fallback is needed. Example: inverse(r)(a, b) is stored as r(b, a).
			if (axiom.getProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().objectPropertyMember(property, i2, i1));
			else
				axioms.add(KAON2Manager.factory().objectPropertyMember(property, i1, i2));
		} else if (ax instanceof OWLFunctionalObjectPropertyAxiom) {
			OWLFunctionalObjectPropertyAxiom axiom = (OWLFunctionalObjectPropertyAxiom)ax;
			// Functional inverse(r) means r is inverse functional, which is why the attribute
			// number switches below.
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			// attribute 1 = functional, 2 = inverse functional
			if (axiom.getProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 2));
			else
				axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 1));
		} else if (ax instanceof OWLSubObjectPropertyOfAxiom) {
			OWLSubObjectPropertyOfAxiom axiom = (OWLSubObjectPropertyOfAxiom)ax;
			// Both properties are built before the check; if either one is inverse they are
			// dropped and the axiom goes to the extra set.
			final ObjectProperty p1 = KAON2Manager.factory().objectProperty(axiom.getSubProperty().getNamedProperty().getIRI().toString());
			final ObjectProperty p2 = KAON2Manager.factory().objectProperty(axiom.getSuperProperty().getNamedProperty().getIRI().toString());
			if (!axiom.getSubProperty().isAnonymous() && !axiom.getSuperProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().subObjectPropertyOf(p1, p2));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLDisjointUnionAxiom) {
			OWLDisjointUnionAxiom axiom = (OWLDisjointUnionAxiom)ax;
			// A disjoint union is split into three parts: each operand under the class, the
			// operands pairwise disjoint, and the class under the union of the operands. The class
			// is weakened at both polarities because it appears on both sides. Each part that
			// fails is sent as its own OWL axiom, so the other parts can still yield KAON2 axioms.
			Description subD = weakenKAON2Description(axiom.getOWLClass(), false);
			Description supD = weakenKAON2Description(axiom.getOWLClass(), true);
			boolean subHasNull = false;
			boolean supHasNull = false;
			LinkedList<Description> subDescs = new LinkedList<Description>();
			LinkedList<Description> supDescs = new LinkedList<Description>();
			for (final OWLClassExpression expr : axiom.getClassExpressions()) {
				subDescs.add(weakenKAON2Description(expr, false));
				// Operand under class uses the operand at false polarity and the class at true. A
				// failing pair becomes a separate OWL subclass axiom; subHasNull is set only when
				// the operand itself failed, not when only the class did.
				if (supD != null && subDescs.getLast() != null) axioms.add(KAON2Manager.factory().subClassOf(subDescs.getLast(), supD));
				else {
					if (extraAxioms != null)
						extraAxioms.add(factory.getOWLSubClassOfAxiom(expr, axiom.getOWLClass()));
					if (subDescs.getLast() == null) subHasNull = true;
				}
				// The same operand weakened at true polarity, kept for the part that puts the
				// class under the union.
				supDescs.add(weakenKAON2Description(expr, true));
				if (supDescs.getLast() == null) supHasNull = true;
			}
			// Disjointness reuses the false-polarity operands; if any of them failed, the OWL
			// API's disjoint-classes view of the whole axiom is sent to the extra set instead.
			if (!subHasNull) axioms.add(KAON2Manager.factory().disjointClasses(subDescs));
			else {
				if (extraAxioms != null)
					extraAxioms.add(axiom.getOWLDisjointClassesAxiom());
			}
			// The covering part needs the class at false polarity and every operand at true;
			// otherwise it is sent as SubClassOf(class, ObjectUnionOf(operands)).
			if (subD == null || supHasNull) {
				if (extraAxioms != null)
					extraAxioms.add(factory.getOWLSubClassOfAxiom(axiom.getOWLClass(), factory.getOWLObjectUnionOf(axiom.getClassExpressions())));
			} else axioms.add(KAON2Manager.factory().subClassOf(subD, KAON2Manager.factory().objectOr(supDescs)));
		} else if (ax instanceof OWLSymmetricObjectPropertyAxiom) {
			OWLSymmetricObjectPropertyAxiom axiom = (OWLSymmetricObjectPropertyAxiom)ax;
			// Symmetry of inverse(r) is the same as symmetry of r, so the named property is used
			// whether or not the expression is inverse.
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			// attribute 3 = symmetric
			axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 3));
		} else if (ax instanceof OWLDataPropertyRangeAxiom) {
			OWLDataPropertyRangeAxiom axiom = (OWLDataPropertyRangeAxiom)ax;
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			// The range is taken as a named datatype via asOWLDatatype; no polarity or fallback
			// applies to data ranges.
			final Datatype dtype = getKAON2Datatype(axiom.getRange().asOWLDatatype());
			axioms.add(KAON2Manager.factory().dataPropertyRange(property, dtype));
		} else if (ax instanceof OWLFunctionalDataPropertyAxiom) {
			OWLFunctionalDataPropertyAxiom axiom = (OWLFunctionalDataPropertyAxiom)ax;
			// Only the property name is used; the data property expression is read as a named data
			// property.
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			axioms.add(KAON2Manager.factory().dataPropertyAttribute(property, 1));
		} else if (ax instanceof OWLEquivalentDataPropertiesAxiom) {
			OWLEquivalentDataPropertiesAxiom axiom = (OWLEquivalentDataPropertiesAxiom)ax;
			List<DataProperty> properties = new ArrayList<DataProperty>();
			for (final OWLDataPropertyExpression expr : axiom.getProperties()) {
				properties.add(KAON2Manager.factory().dataProperty(expr.asOWLDataProperty().getIRI().toString()));
			}
			axioms.add(KAON2Manager.factory().equivalentDataProperties(properties));
		} else if (ax instanceof OWLClassAssertionAxiom) {
			OWLClassAssertionAxiom axiom = (OWLClassAssertionAxiom)ax;
			// A class assertion puts the expression in a superclass position, so it is weakened at
			// true polarity; the individual is mapped as a named one.
			final Description d = weakenKAON2Description(axiom.getClassExpression(),true);
			final Individual i = getKAON2Individual(axiom.getIndividual());
			if (d!=null)
				axioms.add(KAON2Manager.factory().classMember(d, i));
			else {
				if (extraAxioms != null)
					extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLEquivalentClassesAxiom) {
			OWLEquivalentClassesAxiom axiom = (OWLEquivalentClassesAxiom)ax;
			// Equivalence of n expressions becomes n(n-1) subclass axioms, one per ordered pair i,
			// j with i different from j. Example: {A, B, C} gives A under B, A under C, B under A,
			// B under C, C under A and C under B. Each expression is weakened once per polarity up
			// front: false for use on the left, true for use on the right.
			final List<OWLClassExpression> expressions = axiom.getClassExpressionsAsList();
			Description[] subDescs = new Description[expressions.size()];
			Description[] supDescs = new Description[expressions.size()];
			for (int i=0; i<expressions.size(); i++) {
				subDescs[i] = weakenKAON2Description(expressions.get(i),false);
				supDescs[i] = weakenKAON2Description(expressions.get(i),true);
			}
			for (int i=0; i<expressions.size(); i++) {
				// When the left side failed, every pair starting from it goes to the extra set;
				// when only the right side failed, just that pair does.
				if (subDescs[i] != null){
					for (int j=0; j<expressions.size(); j++) {
						if (j!=i) {
							if (supDescs[j] != null) axioms.add(KAON2Manager.factory().subClassOf(subDescs[i], supDescs[j]));
							else if (extraAxioms != null)
								extraAxioms.add(factory.getOWLSubClassOfAxiom(expressions.get(i), expressions.get(j)));
						}
					}
				} else if (extraAxioms != null)
					for (int j=0; j<expressions.size(); j++) {
						if (j!=i)
							extraAxioms.add(factory.getOWLSubClassOfAxiom(expressions.get(i), expressions.get(j)));
					}
			}
		} else if (ax instanceof OWLDataPropertyAssertionAxiom) {
			OWLDataPropertyAssertionAxiom axiom = (OWLDataPropertyAssertionAxiom)ax;
			// The literal value is converted by getKAON2Constant according to its datatype.
			final DataProperty p = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			final Individual i = getKAON2Individual(axiom.getSubject());
			final Constant c = getKAON2Constant(axiom.getObject());
			axioms.add(KAON2Manager.factory().dataPropertyMember(p, i, c));
		} else if (ax instanceof OWLTransitiveObjectPropertyAxiom) {
			OWLTransitiveObjectPropertyAxiom axiom = (OWLTransitiveObjectPropertyAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			// attribute 4 = transitive
			axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 4));
		} else if (ax instanceof OWLSubDataPropertyOfAxiom) {
			OWLSubDataPropertyOfAxiom axiom = (OWLSubDataPropertyOfAxiom)ax;
			final DataProperty p1 = KAON2Manager.factory().dataProperty(axiom.getSubProperty().asOWLDataProperty().getIRI().toString());
			final DataProperty p2 = KAON2Manager.factory().dataProperty(axiom.getSuperProperty().asOWLDataProperty().getIRI().toString());
			axioms.add(KAON2Manager.factory().subDataPropertyOf(p1, p2));
		} else if (ax instanceof OWLInverseFunctionalObjectPropertyAxiom) {
			OWLInverseFunctionalObjectPropertyAxiom axiom = (OWLInverseFunctionalObjectPropertyAxiom)ax;
			// Inverse functional inverse(r) means r is functional, so the attribute numbers are
			// mirrored against the functional case above.
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			if (axiom.getProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 1));
			else
				axioms.add(KAON2Manager.factory().objectPropertyAttribute(property, 2));
		} else if (ax instanceof OWLSameIndividualAxiom) {
			OWLSameIndividualAxiom axiom = (OWLSameIndividualAxiom)ax;
			List<Individual> individuals = new ArrayList<Individual>();
			final Set<OWLIndividual> owlIndividuals = axiom.getIndividuals();
			for (final OWLIndividual ind : owlIndividuals)
				individuals.add(getKAON2Individual(ind));
			axioms.add(KAON2Manager.factory().sameIndividual(individuals));
		} else if (ax instanceof OWLInverseObjectPropertiesAxiom) {
			OWLInverseObjectPropertiesAxiom axiom = (OWLInverseObjectPropertiesAxiom) ax;
			// If exactly one side is inverse, inverse(p) being inverse of q means p and q are
			// equivalent; if both or neither are inverse, the pair stays an inverse pair.
			final ObjectProperty p1 = KAON2Manager.factory().objectProperty(axiom.getFirstProperty().getNamedProperty().getIRI().toString());
			final ObjectProperty p2 = KAON2Manager.factory().objectProperty(axiom.getSecondProperty().getNamedProperty().getIRI().toString());
			if (axiom.getFirstProperty().isAnonymous() ^ axiom.getSecondProperty().isAnonymous())
				axioms.add(KAON2Manager.factory().equivalentObjectProperties(p1,p2));
			else
				axioms.add(KAON2Manager.factory().inverseObjectProperties(p1,p2));
		} else {
			// Every axiom kind not matched above, declarations and annotation axioms included, is
			// passed to the rule step unchanged.
			extraAxioms.add(ax);
		}
	}
	
	/**
	 * Weakened form of a class expression. pos is true for a superclass-like position and flips
	 * under complement and for max-cardinality fillers. Returns null when an inverse property or
	 * an unhandled expression is met, which the caller turns into a fallback. Unlike
	 * getKAON2Description it never creates fresh roles or touches addon, but it records
	 * individuals in nominals.
	 */
	private static Description weakenKAON2Description(OWLClassExpression expr, boolean pos){
		if (expr instanceof OWLClass){
			OWLClass description = expr.asOWLClass();
			// owl:Nothing and owl:Thing map to KAON2's own bottom and top, not to classes named by
			// their IRIs.
			if (description.isOWLNothing()) return KAON2Manager.factory().nothing();
			if (description.isOWLThing()) return KAON2Manager.factory().thing();
			return KAON2Manager.factory().owlClass(description.getIRI().toString());
		} else if (expr instanceof OWLObjectIntersectionOf) {
			OWLObjectIntersectionOf description = (OWLObjectIntersectionOf)expr;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			// Operands keep the parent polarity; the first failing operand makes the whole
			// conjunction fail.
			for (final OWLClassExpression child : description.getOperands()) {
				descriptions.add(weakenKAON2Description(child,pos));
				if (descriptions.getLast() == null) return null;
			}
			return KAON2Manager.factory().objectAnd(descriptions);
		} else if (expr instanceof OWLObjectUnionOf) {
			OWLObjectUnionOf description = (OWLObjectUnionOf)expr;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression child : description.getOperands()) {
				descriptions.add(weakenKAON2Description(child,pos));
				if (descriptions.getLast() == null) return null;
			}
			return KAON2Manager.factory().objectOr(descriptions);
		} else if (expr instanceof OWLObjectComplementOf) {
			OWLObjectComplementOf description = (OWLObjectComplementOf)expr;
			// Negation flips polarity: at a true position the operand of ObjectComplementOf is
			// weakened at false, and the other way round.
			final Description d = weakenKAON2Description(description.getOperand(),!pos);
			if (d != null)
				return KAON2Manager.factory().objectNot(d);
			else return null;
		} else if (expr instanceof OWLObjectSomeValuesFrom) {
			OWLObjectSomeValuesFrom description = (OWLObjectSomeValuesFrom)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			// The filler keeps the parent polarity; an inverse property yields null even when the
			// filler translates.
			final Description d = weakenKAON2Description(description.getFiller(),pos);
			if (d != null && !description.getProperty().isAnonymous())
				return KAON2Manager.factory().objectSome(role, d);
			else return null;
		} else if (expr instanceof OWLObjectAllValuesFrom) {
			OWLObjectAllValuesFrom description = (OWLObjectAllValuesFrom)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = weakenKAON2Description(description.getFiller(),pos);
			if (d != null && !description.getProperty().isAnonymous())
				return KAON2Manager.factory().objectAll(role, d);
			else return null;
		} else if (expr instanceof OWLObjectHasValue) {
			OWLObjectHasValue description = (OWLObjectHasValue)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			if (!description.getProperty().isAnonymous())
			{
				// The value individual is replaced by the class whose IRI is the individual's IRI
				// plus _Nominal, so ObjectHasValue(r, a) becomes some r a_Nominal at either
				// polarity.
				OWLNamedIndividual ind = description.getValue().asOWLNamedIndividual();
				// Recorded so getWeakenedKAON2Axioms adds one rule per individual; the set has to
				// exist already.
				nominals.add(ind);
				return KAON2Manager.factory().objectSome(role, KAON2Manager.factory().owlClass(ind.getIRI().toString() + "_Nominal"));
			} else return null;
		} else if (expr instanceof OWLObjectMinCardinality){
			OWLObjectMinCardinality description = (OWLObjectMinCardinality)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			// Fillers of a min cardinality keep the parent polarity.
			final Description d = weakenKAON2Description(description.getFiller(),pos);
			int min = description.getCardinality();
			if (d != null && !description.getProperty().isAnonymous())
			{
				// At false polarity a min bound above 2 is replaced by Nothing. Example: min 3 r C
				// on a subclass side gives Nothing, while min 2 r C is kept as a cardinality from
				// 2 up to Integer.MAX_VALUE.
				if (!pos && min > 2) return KAON2Manager.factory().nothing();
				return KAON2Manager.factory().objectCardinality(min, Integer.MAX_VALUE, role, d);
			} else return null;
		} else if (expr instanceof OWLObjectExactCardinality) {
			OWLObjectExactCardinality description = (OWLObjectExactCardinality)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			// Exact n is split into a max part and a min part; the max part's filler is weakened
			// at the flipped polarity, as for max cardinality, and the min part's filler at the
			// parent polarity.
			final Description maxDesc = weakenKAON2Description(description.getFiller(),!pos);
			final Description minDesc = weakenKAON2Description(description.getFiller(),pos);
			int minmax = description.getCardinality();
			Description maxPart = null;
			// At true polarity with n above 1 the max part is dropped. Example: exact 1 at true
			// gives (max 1) and (min 1); exact 3 at true gives only min 3; exact 2 at false gives
			// (max 2) and (min 2); exact 3 at false gives Nothing through the check below.
			if (maxDesc != null && !(pos && minmax > 1))
				maxPart = KAON2Manager.factory().objectCardinality(0, minmax, role, maxDesc);
			// Both fillers must translate and the property must be named; otherwise null is
			// returned and any max part built above is discarded.
			if (minDesc != null && maxDesc != null && !description.getProperty().isAnonymous())
			{
				if (!pos && minmax > 2) return KAON2Manager.factory().nothing();
				if (maxPart == null)
					return KAON2Manager.factory().objectCardinality(minmax, Integer.MAX_VALUE, role, minDesc);
				else
					return KAON2Manager.factory().objectAnd(maxPart,KAON2Manager.factory().objectCardinality(minmax, Integer.MAX_VALUE, role, minDesc));
			} else return null;
		} else if (expr instanceof OWLObjectMaxCardinality) {
			OWLObjectMaxCardinality description = (OWLObjectMaxCardinality)expr;
			final ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			// A max cardinality holds its filler negatively, so the filler is weakened at the
			// flipped polarity.
			final Description d = weakenKAON2Description(description.getFiller(),!pos);
			int max = description.getCardinality();
			if (d != null && !description.getProperty().isAnonymous())
			{
				// At true polarity a bound above 1 is replaced by Thing. Example: max 1 r C stays
				// a cardinality from 0 to 1, while max 4 r C becomes Thing.
				if (pos && max > 1) return KAON2Manager.factory().thing();
				return KAON2Manager.factory().objectCardinality(0, max, role, d);
			} else return null;
		} else if (expr instanceof OWLObjectOneOf) {
			OWLObjectOneOf description = (OWLObjectOneOf)expr;
			// Each member individual is recorded and replaced by its _Nominal class; the
			// enumeration becomes the union of those classes at either polarity.
			List<Description> classes = new LinkedList<Description>();
			for (final OWLIndividual ind : description.getIndividuals()) {
				nominals.add(ind.asOWLNamedIndividual());
				classes.add(KAON2Manager.factory().owlClass(ind.asOWLNamedIndividual().getIRI().toString() + "_Nominal"));
			}
			return KAON2Manager.factory().objectOr(classes);
		} else if (expr instanceof OWLDataSomeValuesFrom) {
			// Data restrictions ignore polarity apart from the cardinality thresholds and never
			// return null; the filler is taken as a named datatype.
			OWLDataSomeValuesFrom description = (OWLDataSomeValuesFrom)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			final DataRange dataRange = getKAON2Datatype(description.getFiller().asOWLDatatype());
			return KAON2Manager.factory().dataSome(dataRange, property);
		} else if (expr instanceof OWLDataAllValuesFrom) {
			OWLDataAllValuesFrom description = (OWLDataAllValuesFrom)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			final DataRange dataRange = getKAON2Datatype(description.getFiller().asOWLDatatype());
			return KAON2Manager.factory().dataAll(dataRange, property);
		} else if (expr instanceof OWLDataMinCardinality) {
			OWLDataMinCardinality description = (OWLDataMinCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int min = description.getCardinality();
			// Same threshold as the object case: a min bound above 2 at false polarity becomes
			// Nothing, otherwise the range runs from min up to Integer.MAX_VALUE.
			if (!pos && min > 2) return KAON2Manager.factory().nothing();
			return KAON2Manager.factory().dataCardinality(min, Integer.MAX_VALUE, property);
		} else if (expr instanceof OWLDataExactCardinality) {
			OWLDataExactCardinality description = (OWLDataExactCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int minmax = description.getCardinality();
			Description maxPart = null;
			// Same split as the object exact cardinality but without a filler; the two data parts
			// are joined with objectAnd.
			if (!(pos && minmax > 1))
				maxPart = KAON2Manager.factory().dataCardinality(0, minmax, property);
			// Checked after the max part is built, so at false polarity a bound above 2 discards
			// it and yields Nothing.
			if (!pos && minmax > 2) return KAON2Manager.factory().nothing();
			if (maxPart == null)
				return KAON2Manager.factory().dataCardinality(minmax, Integer.MAX_VALUE, property);
			else
				return KAON2Manager.factory().objectAnd(maxPart,KAON2Manager.factory().dataCardinality(minmax, Integer.MAX_VALUE, property));
		} else if (expr instanceof OWLDataMaxCardinality) {
			OWLDataMaxCardinality description = (OWLDataMaxCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int max = description.getCardinality();
			// A bound above 1 at true polarity becomes Thing; otherwise the range runs from 0 to
			// max.
			if (pos && max > 1) return KAON2Manager.factory().thing();
			return KAON2Manager.factory().dataCardinality(0, max, property);
		}
		
		// Any other expression, such as ObjectHasSelf or a data has-value, yields null, so the
		// enclosing axiom falls back to the rule step.
		return null;
	}

	/**
	 * Exact translation of one axiom: returns the KAON2 axiom, or null after adding ax to
	 * extraAxioms. One inverse property per axiom is supported by swapping in a fresh role nrN and
	 * leaving InverseObjectProperties(r, nrN) in addon; a second one, or a disjoint union whose
	 * parts already needed one, falls back. Callers must read addon right after the call, as
	 * getKAON2AxiomList does.
	 */
	public static Axiom getKAON2Axiom(OWLAxiom ax, Set<OWLAxiom> extraAxioms) {
		// Cleared first so a side axiom from the previous axiom never carries over;
		// getKAON2Description may set it while translating this one.
		addon = null;
		if (ax instanceof OWLSubClassOfAxiom) {
			OWLSubClassOfAxiom axiom = (OWLSubClassOfAxiom)ax;
			// The subclass is translated before the superclass, so the first inverse property met
			// takes the single addon slot and a later one makes getKAON2Description return null.
			final Description d1 = getKAON2Description(axiom.getSubClass());
			final Description d2 = getKAON2Description(axiom.getSuperClass());
			if (d1 != null && d2 != null)
				return KAON2Manager.factory().subClassOf(d1, d2);
			else {
				if (extraAxioms != null) {
					// Also drops a side axiom set by a side that did translate, since the axiom it
					// belongs to is not emitted.
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLDisjointClassesAxiom) {
			OWLDisjointClassesAxiom axiom = (OWLDisjointClassesAxiom)ax;
			boolean hasNull = false;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression expr : axiom.getClassExpressions()) {
				// Every member is translated even after one fails, so fresh role numbers can be
				// spent on an axiom that then falls back.
				descriptions.add(getKAON2Description(expr));
				if (descriptions.getLast() == null) hasNull = true;
			}
			if (!hasNull) 
				return KAON2Manager.factory().disjointClasses(descriptions);
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLDataPropertyDomainAxiom) {
			OWLDataPropertyDomainAxiom axiom = (OWLDataPropertyDomainAxiom)ax;
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			final Description d = getKAON2Description(axiom.getDomain());
			if (d != null)
				return KAON2Manager.factory().dataPropertyDomain(property, d);
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLObjectPropertyDomainAxiom) {
			OWLObjectPropertyDomainAxiom axiom = (OWLObjectPropertyDomainAxiom)ax;
			// Not final, because it is replaced by the fresh role when the property is inverse.
			ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(axiom.getDomain());
			// The domain is translated first; if it already used the addon slot, an inverse
			// property cannot get its own fresh role and the axiom falls back.
			if (d != null && (!axiom.getProperty().isAnonymous() || addon == null))
			{
				// The domain of inverse(r) becomes the domain of a fresh nrN declared inverse to
				// r. Example: as the first fresh role of a run this gives
				// ObjectPropertyDomain(nr1, C) with InverseObjectProperties(r, nr1) in addon.
				if (axiom.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(property,newp);
					property = newp;
				}
				return KAON2Manager.factory().objectPropertyDomain(property, d);
			}
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLEquivalentObjectPropertiesAxiom) {
			OWLEquivalentObjectPropertiesAxiom axiom = (OWLEquivalentObjectPropertiesAxiom)ax;
			List<ObjectProperty> properties = new ArrayList<ObjectProperty>();
			boolean valid = true;
			for (final OWLObjectPropertyExpression expr : axiom.getProperties()) {
				// The first inverse member gets a fresh role; a second one finds addon set and
				// marks the axiom invalid. The loop continues, so later members are still visited.
				if (expr.isAnonymous() && addon != null) valid = false;
				else if (expr.isAnonymous()){
					ObjectProperty property = KAON2Manager.factory().objectProperty(expr.getNamedProperty().getIRI().toString());
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(property,newp);
					properties.add(newp);
				} else {
					ObjectProperty property = KAON2Manager.factory().objectProperty(expr.getNamedProperty().getIRI().toString());
					properties.add(property);
				}
			}
			if (valid)
				return KAON2Manager.factory().equivalentObjectProperties(properties);
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLDifferentIndividualsAxiom) {
			OWLDifferentIndividualsAxiom axiom = (OWLDifferentIndividualsAxiom)ax;
			List<Individual> individuals = new ArrayList<Individual>();
			for (final OWLIndividual ind : axiom.getIndividuals()) {
				individuals.add(getKAON2Individual(ind));
			}
			return KAON2Manager.factory().differentIndividuals(individuals);
		} else if (ax instanceof OWLObjectPropertyRangeAxiom) {
			OWLObjectPropertyRangeAxiom axiom = (OWLObjectPropertyRangeAxiom)ax;
			ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(axiom.getRange());
			// Same scheme as the domain case: the range of inverse(r) becomes the range of a fresh
			// nrN, provided the range description left the addon slot free.
			if (d!=null && (!axiom.getProperty().isAnonymous() || addon == null))
			{
				if (axiom.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(property,newp);
					property = newp;
				}
				return KAON2Manager.factory().objectPropertyRange(property, d); 
			}
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLObjectPropertyAssertionAxiom) {
			OWLObjectPropertyAssertionAxiom axiom = (OWLObjectPropertyAssertionAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			final Individual i1 = getKAON2Individual(axiom.getSubject());
			final Individual i2 = getKAON2Individual(axiom.getObject());
			// Swaps subject and object instead of using a fresh role, so no side axiom is needed.
			if (axiom.getProperty().isAnonymous())
				return KAON2Manager.factory().objectPropertyMember(property, i2, i1);
			else
				return KAON2Manager.factory().objectPropertyMember(property, i1, i2);
		} else if (ax instanceof OWLFunctionalObjectPropertyAxiom) {
			OWLFunctionalObjectPropertyAxiom axiom = (OWLFunctionalObjectPropertyAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			if (axiom.getProperty().isAnonymous())
				return KAON2Manager.factory().objectPropertyAttribute(property, 2);
			else
				return KAON2Manager.factory().objectPropertyAttribute(property, 1);
		} else if (ax instanceof OWLSubObjectPropertyOfAxiom) {
			OWLSubObjectPropertyOfAxiom axiom = (OWLSubObjectPropertyOfAxiom)ax;
			final ObjectProperty p1 = KAON2Manager.factory().objectProperty(axiom.getSubProperty().getNamedProperty().getIRI().toString());
			final ObjectProperty p2 = KAON2Manager.factory().objectProperty(axiom.getSuperProperty().getNamedProperty().getIRI().toString());
			// Both named or both inverse: inverse(p) under inverse(q) holds exactly when p is
			// under q, so the named properties are used directly.
			if (!(axiom.getSubProperty().isAnonymous() ^ axiom.getSuperProperty().isAnonymous()))
				return KAON2Manager.factory().subObjectPropertyOf(p1,p2);
			else if (addon == null){
				// Exactly one side is inverse, and that side is replaced by a fresh role declared
				// inverse to its named property. Example: inverse(p) under q gives nr1 under q
				// with InverseObjectProperties(p, nr1) in addon.
				if (axiom.getSubProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(p1,newp);
					return KAON2Manager.factory().subObjectPropertyOf(newp,p2); 
				} else {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(p2,newp);
					return KAON2Manager.factory().subObjectPropertyOf(p1,newp); 
				}
			} else {
				addon = null;
				extraAxioms.add(ax);
			}
		} else if (ax instanceof OWLDisjointUnionAxiom) {
			OWLDisjointUnionAxiom axiom = (OWLDisjointUnionAxiom)ax;
			boolean hasNull = false;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression expr : axiom.getClassExpressions()) {
				descriptions.add(getKAON2Description(expr));
				if (descriptions.getLast() == null) hasNull = true;
			}
			// The class is translated after the operands, so any fresh role made by an operand is
			// already in addon when the check below runs.
			Description d = getKAON2Description(axiom.getOWLClass()); 
			// Built before the null check; the union is used only when no operand failed.
			final Description u = KAON2Manager.factory().objectOr(descriptions);
			// The disjoint union is emitted as two KAON2 axioms, disjointness as the result and
			// class equivalent to union as the side axiom, so the addon slot must still be free.
			if (!hasNull && d!=null && addon == null)
			{
				addon = KAON2Manager.factory().equivalentClasses(d,u);
				return KAON2Manager.factory().disjointClasses(descriptions);
			} else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLSymmetricObjectPropertyAxiom) {
			OWLSymmetricObjectPropertyAxiom axiom = (OWLSymmetricObjectPropertyAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			return KAON2Manager.factory().objectPropertyAttribute(property, 3);
		} else if (ax instanceof OWLDataPropertyRangeAxiom) {
			OWLDataPropertyRangeAxiom axiom = (OWLDataPropertyRangeAxiom)ax;
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			final Datatype dtype = getKAON2Datatype(axiom.getRange().asOWLDatatype());
			return KAON2Manager.factory().dataPropertyRange(property, dtype);
		} else if (ax instanceof OWLFunctionalDataPropertyAxiom) {
			OWLFunctionalDataPropertyAxiom axiom = (OWLFunctionalDataPropertyAxiom)ax;
			final DataProperty property = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			return KAON2Manager.factory().dataPropertyAttribute(property, 1);
		} else if (ax instanceof OWLEquivalentDataPropertiesAxiom) {
			OWLEquivalentDataPropertiesAxiom axiom = (OWLEquivalentDataPropertiesAxiom)ax;
			List<DataProperty> properties = new ArrayList<DataProperty>();
			for (final OWLDataPropertyExpression expr : axiom.getProperties()) {
				properties.add(KAON2Manager.factory().dataProperty(expr.asOWLDataProperty().getIRI().toString()));
			}
			return KAON2Manager.factory().equivalentDataProperties(properties);
		} else if (ax instanceof OWLClassAssertionAxiom) {
			OWLClassAssertionAxiom axiom = (OWLClassAssertionAxiom)ax;
			final Description d = getKAON2Description(axiom.getClassExpression());
			final Individual i = getKAON2Individual(axiom.getIndividual());
			if (d!=null)
				return KAON2Manager.factory().classMember(d, i);
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLEquivalentClassesAxiom) {
			OWLEquivalentClassesAxiom axiom = (OWLEquivalentClassesAxiom)ax;
			boolean hasNull = false;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			// Translated as one equivalence over all members, unlike the weakened mode's pairwise
			// subclass axioms; any failing member sends the whole axiom to the extra set.
			for (final OWLClassExpression expr : axiom.getClassExpressions()) {
				descriptions.add(getKAON2Description(expr));
				if (descriptions.getLast() == null) hasNull = true;
			}
			if (!hasNull) 
				return KAON2Manager.factory().equivalentClasses(descriptions);
			else {
				if (extraAxioms != null) {
					addon = null;
					extraAxioms.add(ax);
				}
			}
		} else if (ax instanceof OWLDataPropertyAssertionAxiom) {
			OWLDataPropertyAssertionAxiom axiom = (OWLDataPropertyAssertionAxiom)ax;
			final DataProperty p = KAON2Manager.factory().dataProperty(axiom.getProperty().asOWLDataProperty().getIRI().toString());
			final Individual i = getKAON2Individual(axiom.getSubject());
			final Constant c = getKAON2Constant(axiom.getObject());
			return KAON2Manager.factory().dataPropertyMember(p, i, c);
		} else if (ax instanceof OWLTransitiveObjectPropertyAxiom) {
			OWLTransitiveObjectPropertyAxiom axiom = (OWLTransitiveObjectPropertyAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			return KAON2Manager.factory().objectPropertyAttribute(property, 4);
		} else if (ax instanceof OWLSubDataPropertyOfAxiom) {
			OWLSubDataPropertyOfAxiom axiom = (OWLSubDataPropertyOfAxiom)ax;
			final DataProperty p1 = KAON2Manager.factory().dataProperty(axiom.getSubProperty().asOWLDataProperty().getIRI().toString());
			final DataProperty p2 = KAON2Manager.factory().dataProperty(axiom.getSuperProperty().asOWLDataProperty().getIRI().toString());
			return KAON2Manager.factory().subDataPropertyOf(p1, p2);
		} else if (ax instanceof OWLInverseFunctionalObjectPropertyAxiom) {
			OWLInverseFunctionalObjectPropertyAxiom axiom = (OWLInverseFunctionalObjectPropertyAxiom)ax;
			final ObjectProperty property = KAON2Manager.factory().objectProperty(axiom.getProperty().getNamedProperty().getIRI().toString());
			// Mirrors the functional case: inverse functional inverse(r) means r is functional.
			if (axiom.getProperty().isAnonymous())
				return KAON2Manager.factory().objectPropertyAttribute(property, 1);
			else
				return KAON2Manager.factory().objectPropertyAttribute(property, 2);
		} else if (ax instanceof OWLSameIndividualAxiom) {
			OWLSameIndividualAxiom axiom = (OWLSameIndividualAxiom)ax;
			List<Individual> individuals = new ArrayList<Individual>();
			final Set<OWLIndividual> owlIndividuals = axiom.getIndividuals();
			for (final OWLIndividual ind : owlIndividuals)
				individuals.add(getKAON2Individual(ind));
			return KAON2Manager.factory().sameIndividual(individuals);
		} else if (ax instanceof OWLInverseObjectPropertiesAxiom) {
			OWLInverseObjectPropertiesAxiom axiom = (OWLInverseObjectPropertiesAxiom) ax;
			final ObjectProperty p1 = KAON2Manager.factory().objectProperty(axiom.getFirstProperty().getNamedProperty().getIRI().toString());
			final ObjectProperty p2 = KAON2Manager.factory().objectProperty(axiom.getSecondProperty().getNamedProperty().getIRI().toString());
			// Same rule as in the weakened mode: exactly one inverse side turns the pair into an
			// equivalence.
			if (axiom.getFirstProperty().isAnonymous() ^ axiom.getSecondProperty().isAnonymous())
				return KAON2Manager.factory().equivalentObjectProperties(p1,p2);
			else
				return KAON2Manager.factory().inverseObjectProperties(p1,p2);
		} else {
			// Unmatched axiom kinds go to the rule step, and the method then returns null.
			extraAxioms.add(ax);
		}
		// Reached after every fallback branch, so null means the axiom was not translated; it is
		// in extraAxioms when that set was given.
		return null;
	}
	
	/**
	 * Exact translation of a class expression, returning null when an operand fails or an inverse
	 * property meets an occupied addon slot. There is no polarity: cardinalities keep their exact
	 * bounds, while ObjectHasValue and ObjectOneOf are not handled and give null.
	 */
	public static Description getKAON2Description(OWLClassExpression expr){
		if (expr instanceof OWLClass){
			OWLClass description = (OWLClass)expr;
			if (description.isOWLNothing()) return KAON2Manager.factory().nothing();
			if (description.isOWLThing()) return KAON2Manager.factory().thing();
			return KAON2Manager.factory().owlClass(description.getIRI().toString());
		} else if (expr instanceof OWLObjectIntersectionOf) {
			OWLObjectIntersectionOf description = (OWLObjectIntersectionOf)expr;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression child : description.getOperands()) {
				descriptions.add(getKAON2Description(child));
				// Stops at the first failing operand; a fresh role made by an earlier operand
				// stays in addon until the caller's failure branch clears it.
				if (descriptions.getLast() == null) return null;
			}
			return KAON2Manager.factory().objectAnd(descriptions);
		} else if (expr instanceof OWLObjectUnionOf) {
			OWLObjectUnionOf description = (OWLObjectUnionOf)expr;
			LinkedList<Description> descriptions = new LinkedList<Description>();
			for (final OWLClassExpression child : description.getOperands()) {
				descriptions.add(getKAON2Description(child));
				if (descriptions.getLast() == null) return null;
			}
			return KAON2Manager.factory().objectOr(descriptions);
		} else if (expr instanceof OWLObjectComplementOf) {
			OWLObjectComplementOf description = (OWLObjectComplementOf)expr;
			// No polarity is passed; the operand is translated as it is and only wrapped in a
			// negation.
			final Description d = getKAON2Description(description.getOperand());
			if (d != null)
				return KAON2Manager.factory().objectNot(d);
			else return null;
		} else if (expr instanceof OWLObjectSomeValuesFrom) {
			OWLObjectSomeValuesFrom description = (OWLObjectSomeValuesFrom)expr;
			ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(description.getFiller());
			// An inverse property is allowed only while addon is empty; the filler is translated
			// first, so an inverse inside the filler claims the slot before this one.
			if (d != null && (!description.getProperty().isAnonymous() || addon == null))
			{
				// ObjectSomeValuesFrom(inverse(r), C) becomes some nrN C, with nrN recorded as the
				// inverse of r in addon.
				if (description.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(role,newp);
					role = newp;
				}
				return KAON2Manager.factory().objectSome(role, d);
			} else return null;
		} else if (expr instanceof OWLObjectAllValuesFrom) {
			OWLObjectAllValuesFrom description = (OWLObjectAllValuesFrom)expr;
			ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(description.getFiller());
			if (d != null && (!description.getProperty().isAnonymous() || addon == null))
			{
				if (description.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(role,newp);
					role = newp;
				}
				return KAON2Manager.factory().objectAll(role, d);
			} else return null;
		} else if (expr instanceof OWLObjectMinCardinality){
			OWLObjectMinCardinality description = (OWLObjectMinCardinality)expr;
			ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(description.getFiller());
			int min = description.getCardinality();
			if (d != null && (!description.getProperty().isAnonymous() || addon == null))
			{
				if (description.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(role,newp);
					role = newp;
				}
				// Min n maps to a cardinality from n up to Integer.MAX_VALUE.
				return KAON2Manager.factory().objectCardinality(min, Integer.MAX_VALUE, role, d);
			} else return null;
		} else if (expr instanceof OWLObjectExactCardinality) {
			OWLObjectExactCardinality description = (OWLObjectExactCardinality)expr;
			ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(description.getFiller());
			int minmax = description.getCardinality();
			if (d != null && (!description.getProperty().isAnonymous() || addon == null))
			{
				if (description.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(role,newp);
					role = newp;
				}
				// Exact n maps to a cardinality from n to n.
				return KAON2Manager.factory().objectCardinality(minmax, minmax, role, d);
			} else return null;
		} else if (expr instanceof OWLObjectMaxCardinality) {
			OWLObjectMaxCardinality description = (OWLObjectMaxCardinality)expr;
			ObjectProperty role = KAON2Manager.factory().objectProperty(description.getProperty().getNamedProperty().getIRI().toString());
			final Description d = getKAON2Description(description.getFiller());
			int max = description.getCardinality();
			if (d != null && (!description.getProperty().isAnonymous() || addon == null))
			{
				if (description.getProperty().isAnonymous()) {
					newRoleCount++;
					ObjectProperty newp = KAON2Manager.factory().objectProperty(NEW_ROLE_IRI + newRoleCount);
					addon = KAON2Manager.factory().inverseObjectProperties(role,newp);
					role = newp;
				}
				// Max n maps to a cardinality from 0 to n.
				return KAON2Manager.factory().objectCardinality(0, max, role, d);
			} else return null;
		} else if (expr instanceof OWLDataSomeValuesFrom) {
			OWLDataSomeValuesFrom description = (OWLDataSomeValuesFrom)expr;
			// Data restrictions need no inverse handling; the filler is taken as a named datatype
			// via asOWLDatatype.
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			final DataRange dataRange = getKAON2Datatype(description.getFiller().asOWLDatatype());
			return KAON2Manager.factory().dataSome(dataRange, property);
		} else if (expr instanceof OWLDataAllValuesFrom) {
			OWLDataAllValuesFrom description = (OWLDataAllValuesFrom)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			final DataRange dataRange = getKAON2Datatype(description.getFiller().asOWLDatatype());
			return KAON2Manager.factory().dataAll(dataRange, property);
		} else if (expr instanceof OWLDataMinCardinality) {
			OWLDataMinCardinality description = (OWLDataMinCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int min = description.getCardinality();
			return KAON2Manager.factory().dataCardinality(min, Integer.MAX_VALUE, property);
		} else if (expr instanceof OWLDataExactCardinality) {
			OWLDataExactCardinality description = (OWLDataExactCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int minmax = description.getCardinality();
			// Exact data cardinality n becomes the range n to n, with no polarity split.
			return KAON2Manager.factory().dataCardinality(minmax, minmax, property);
		} else if (expr instanceof OWLDataMaxCardinality) {
			OWLDataMaxCardinality description = (OWLDataMaxCardinality)expr;
			final DataProperty property = KAON2Manager.factory().dataProperty(description.getProperty().asOWLDataProperty().getIRI().toString());
			int max = description.getCardinality();
			return KAON2Manager.factory().dataCardinality(0, max, property);
		}
		
		// Unhandled expressions, including ObjectHasValue, ObjectOneOf and ObjectHasSelf, give
		// null.
		return null;
	}
	
	/**
	 * Maps an individual by its IRI string after viewing it as a named individual through
	 * asOWLNamedIndividual.
	 */
	public static Individual getKAON2Individual(OWLIndividual ind) {
		return KAON2Manager.factory().individual(ind.asOWLNamedIndividual().getIRI().toString());
	}
	
	/**
	 * Builds a KAON2 datatype from the datatype IRI string, always with 1 as the second argument.
	 */
	public static Datatype getKAON2Datatype(OWLDatatype dtype){
		return KAON2Manager.factory().datatype(dtype.getIRI().toString(), 1);
	}
	
	/**
	 * Converts a literal by its datatype. A boolean is true when its lexical form parses as true,
	 * ignoring case, or is exactly 1, so TRUE and 1 give true while 0 gives false. Doubles, floats
	 * and integers are parsed from the lexical form, and any other datatype, strings included,
	 * keeps only the lexical text, without language tag or datatype.
	 */
	public static Constant getKAON2Constant(OWLLiteral lit){
		if (lit.getDatatype().isBoolean()) return KAON2Manager.factory().constant(new Boolean(Boolean.parseBoolean(lit.getLiteral()) || "1".equals(lit.getLiteral())));
		if (lit.getDatatype().isDouble()) return KAON2Manager.factory().constant(new Double(lit.getLiteral()));
		if (lit.getDatatype().isFloat()) return KAON2Manager.factory().constant(new Float(lit.getLiteral()));
		// Integer text outside the int range, such as 3000000000, makes new Integer throw
		// NumberFormatException.
		if (lit.getDatatype().isInteger()) return KAON2Manager.factory().constant(new Integer(lit.getLiteral()));
		return KAON2Manager.factory().constant(lit.getLiteral());
	}
	
}
