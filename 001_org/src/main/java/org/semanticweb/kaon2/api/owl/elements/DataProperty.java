// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

import java.util.*;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.logic.*;

public interface DataProperty extends Predicate, OWLEntity {
	Set<DataProperty> getSuperDataProperties(Ontology ontology) throws KAON2Exception;
	Set<DataProperty> getEquivalentDataProperties(Ontology ontology) throws KAON2Exception;
}
