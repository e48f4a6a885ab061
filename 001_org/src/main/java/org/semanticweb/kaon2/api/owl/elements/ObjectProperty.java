// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

import java.util.*;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.logic.*;

public interface ObjectProperty extends Predicate, OWLEntity {
	Set<ObjectProperty> getSuperObjectProperties(Ontology ontology) throws KAON2Exception;
	Set<ObjectProperty> getEquivalentObjectProperties(Ontology ontology) throws KAON2Exception;
}
