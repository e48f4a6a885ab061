// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/**
 * Callers build terms, descriptions and axioms through this interface, reached via
 * KAON2Manager.factory() rather than constructed directly.
 */
public interface KAON2Factory {
	/**
	 * Unlike hasNext, next declares KAON2Exception, so producing an axiom can fail while checking
	 * whether one remains can't throw that checked exception.
	 */
	interface AxiomIterator {
		boolean hasNext();

		Axiom next() throws KAON2Exception;
	}

	Constant constant(Object value);
	OWLClass owlClass(String uri);
	OWLClass thing();
	OWLClass nothing();
	Individual individual(String uri);
	DataProperty dataProperty(String uri);
	ObjectProperty objectProperty(String uri);
	/**
	 * datatype takes an explicit arity along with its URI, while owlClass and the property methods
	 * take only a URI. ObjectPropertyParser.getArity, for one, always answers 2.
	 */
	Datatype datatype(String uri, int arity);
	/**
	 * evaluate and ifTrue take only an arity and no URI.
	 */
	PredicateSymbol evaluate(int arity);
	PredicateSymbol ifTrue(int arity);
	/**
	 * Range comes first and the properties are varargs, so one call may name several data
	 * properties; dataCardinality takes exactly one.
	 */
	DataAll dataAll(DataRange range, DataProperty... properties);
	DataSome dataSome(DataRange range, DataProperty... properties);
	/**
	 * min and max are plain ints passed before the property; this interface puts no bound or order
	 * on them.
	 */
	DataCardinality dataCardinality(int min, int max, DataProperty property);
	ObjectNot objectNot(Description description);
	/**
	 * Two forms: a collection of any size, or a left and right pair for two operands. objectOr has
	 * only the collection form.
	 */
	ObjectAnd objectAnd(Collection<Description> descriptions);
	ObjectAnd objectAnd(Description left, Description right);
	ObjectOr objectOr(Collection<Description> descriptions);
	ObjectAll objectAll(ObjectProperty property, Description description);
	ObjectSome objectSome(ObjectProperty property, Description description);
	ObjectCardinality objectCardinality(int min, int max, ObjectProperty property, Description description);
	SubClassOf subClassOf(Description subDescription, Description superDescription);
	EquivalentClasses equivalentClasses(Collection<Description> descriptions);
	/**
	 * Both equivalentClasses forms take any number of descriptions; the varargs form lets callers
	 * list them inline.
	 */
	EquivalentClasses equivalentClasses(Description... descriptions);
	DisjointClasses disjointClasses(Collection<Description> descriptions);
	/**
	 * attribute is an int code whose values this interface doesn't define; objectPropertyAttribute
	 * takes the same kind of code.
	 */
	DataPropertyAttribute dataPropertyAttribute(DataProperty property, int attribute);
	DataPropertyDomain dataPropertyDomain(DataProperty property, Description domain);
	DataPropertyRange dataPropertyRange(DataProperty property, DataRange range);
	SubDataPropertyOf subDataPropertyOf(DataProperty subProperty, DataProperty superProperty);
	EquivalentDataProperties equivalentDataProperties(Collection<DataProperty> properties);
	ObjectPropertyAttribute objectPropertyAttribute(ObjectProperty property, int attribute);
	ObjectPropertyDomain objectPropertyDomain(ObjectProperty property, Description domain);
	ObjectPropertyRange objectPropertyRange(ObjectProperty property, Description range);
	SubObjectPropertyOf subObjectPropertyOf(ObjectProperty subProperty, ObjectProperty superProperty);
	EquivalentObjectProperties equivalentObjectProperties(Collection<ObjectProperty> properties);
	EquivalentObjectProperties equivalentObjectProperties(ObjectProperty... properties);
	InverseObjectProperties inverseObjectProperties(ObjectProperty property, ObjectProperty inverseProperty);
	SameIndividual sameIndividual(Collection<Individual> individuals);
	DifferentIndividuals differentIndividuals(Collection<Individual> individuals);
	/**
	 * classMember puts the description before the individual, while the property members put the
	 * property first, then the subject, then the object or value.
	 */
	ClassMember classMember(Description description, Individual individual);
	DataPropertyMember dataPropertyMember(DataProperty property, Individual subject, Constant value);
	ObjectPropertyMember objectPropertyMember(ObjectProperty property, Individual subject, Individual object);
}
