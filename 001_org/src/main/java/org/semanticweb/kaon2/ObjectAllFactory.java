// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's ObjectSome (the factory's objectSome makes it): some property successor in a description. */
public class ObjectAllFactory extends AbstractDescription implements ObjectSome {
	/**
	 * create returns what this pool's intern gives back for the property and filler.
	 */
	protected static final InternPool<ObjectAllFactory> pool = new InternPool<ObjectAllFactory>();

	protected final ObjectProperty objectProperty;
	protected final Description description;

	protected ObjectAllFactory(ObjectProperty objectProperty, Description description) {
		this.objectProperty = objectProperty;
		this.description = description;
	}

	public static ObjectAllFactory create(ObjectProperty objectProperty, Description description) {
		return pool.intern(new ObjectAllFactory(objectProperty, description));
	}

	public ObjectProperty getObjectProperty() {
		return objectProperty;
	}

	public Description getDescription() {
		return description;
	}

	protected Object[] parts() {
		return new Object[] { objectProperty, description };
	}

	/**
	 * In NNF exactly when the filler is, since the restriction adds no negation of its own.
	 */
	public boolean isInNNF() {
		return description.isInNNF();
	}

	public Description getNNF() {
		return create(objectProperty, description.getNNF());
	}

	/**
	 * Not (some p.C) is (all p.(not C)), so the complemented filler goes under an
	 * ObjectAllDescription on the same property.
	 */
	public Description getComplementNNF() {
		return ObjectAllDescription.create(objectProperty, description.getComplementNNF());
	}

	/**
	 * Simplifies only the filler and keeps the property, then goes through create.
	 */
	public Description getSimplified() {
		return create(objectProperty, description.getSimplified());
	}
}
