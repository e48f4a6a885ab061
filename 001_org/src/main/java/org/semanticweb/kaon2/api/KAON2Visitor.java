// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;
import org.semanticweb.kaon2.api.flogic.*;

/**
 * One overload per visited type, each returning Object, so a visitor may yield any kind of result.
 * Java picks the overload at compile time from the argument's static type.
 */
public interface KAON2Visitor {
	Object visit(AnnotationProperty object);
	Object visit(Datatype object);
	Object visit(ClassMember object);
	Object visit(ClassicalNegation object);
	Object visit(Conjunction object);
	Object visit(DataPropertyRange object);
	Object visit(DataSome object);
	Object visit(DifferentIndividuals object);
	Object visit(DisjointClasses object);
	Object visit(ObjectOr object);
	Object visit(Equivalence object);
	Object visit(FMolecule object);
	Object visit(FunctionalTerm object);
	Object visit(OWLClass object);
	Object visit(ObjectAll object);
	Object visit(ObjectNot object);
	Object visit(ObjectHasValue object);
	Object visit(ObjectOneOf object);
	Object visit(ObjectPropertyMember object);
	Object visit(ObjectPropertyRange object);
	/**
	 * KAON2Connection doesn't extend KAON2Object, yet a visitor must still handle it.
	 */
	Object visit(KAON2Connection object);
	Object visit(Forall object);
}
