// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's SubObjectPropertyOf axiom (the factory names it Flags), and two obfuscator flags that stay false. */
public class Flags extends AbstractAxiom implements SubObjectPropertyOf {
	protected final ObjectProperty subObjectProperty;
	protected final ObjectProperty superObjectProperty;

	protected Flags(ObjectProperty subObjectProperty, ObjectProperty superObjectProperty) {
		this.subObjectProperty = subObjectProperty;
		this.superObjectProperty = superObjectProperty;
	}

	public static Flags create(ObjectProperty subObjectProperty, ObjectProperty superObjectProperty) {
		return new Flags(subObjectProperty, superObjectProperty);
	}

	public ObjectProperty getSubObjectProperty() {
		return subObjectProperty;
	}

	public ObjectProperty getSuperObjectProperty() {
		return superObjectProperty;
	}

	protected Object[] parts() {
		return new Object[] { subObjectProperty, superObjectProperty };
	}

	public static boolean guard, stopped;
}
