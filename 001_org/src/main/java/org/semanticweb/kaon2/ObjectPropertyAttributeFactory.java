// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's ObjectPropertyAttribute axiom: an attribute of an object property (1 functional, 2 inverse-functional, 3 symmetric, 4 transitive). */
public class ObjectPropertyAttributeFactory extends AbstractAxiom implements ObjectPropertyAttribute {
	protected final ObjectProperty objectProperty;
	protected final int attribute;

	protected ObjectPropertyAttributeFactory(ObjectProperty objectProperty, int attribute) {
		this.objectProperty = objectProperty;
		this.attribute = attribute;
	}

	public static ObjectPropertyAttributeFactory create(ObjectProperty objectProperty, int attribute) {
		return new ObjectPropertyAttributeFactory(objectProperty, attribute);
	}

	protected Object[] parts() {
		return new Object[] { objectProperty, attribute };
	}
}
