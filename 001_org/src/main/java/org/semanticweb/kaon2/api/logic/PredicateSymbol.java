// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;
import org.semanticweb.kaon2.api.reasoner.*;
import org.semanticweb.kaon2.api.flogic.*;

public interface PredicateSymbol extends Predicate, Entity {
	String ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX = "urn:succ:a:";
	String CONCRETE_SUCCESSOR_PREDICATE_URI_PREFIX = "urn:succ:c:";
	String IF_TRUE_URI = "ifTrue";
	String EVALUATE_URI = "evaluate";
	String HU_URI = "HU";
	String NAMED_OBJECTS_URI = "O";
	String EQUAL_URI = "=";
}
