// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.*;

public interface PredicateSymbol extends Predicate, Entity {
	/** The URIs of the reduction's special predicates; the two successor prefixes are equally long, as KAON2Rule needs. */
	String ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX = "urn:predicate:abstract-successor:";
	String CONCRETE_SUCCESSOR_PREDICATE_URI_PREFIX = "urn:predicate:concrete-successor:";
	String IF_TRUE_URI = "urn:predicate:if-true";
	String EVALUATE_URI = "urn:predicate:evaluate";
	String HU_URI = "urn:predicate:herbrand-universe";
	String NAMED_OBJECTS_URI = "urn:predicate:named-objects";
	String EQUAL_URI = "urn:predicate:equal";
}
