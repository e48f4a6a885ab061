// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's Annotation axiom: an annotation value of an entity. */
public class AnnotationFactory extends AbstractAxiom implements Annotation {
	protected final AnnotationProperty annotationProperty;
	protected final OWLEntity entity;
	protected final Constant value;

	protected AnnotationFactory(AnnotationProperty annotationProperty, OWLEntity entity, Constant value) {
		this.annotationProperty = annotationProperty;
		this.entity = entity;
		this.value = value;
	}

	public static AnnotationFactory create(AnnotationProperty annotationProperty, OWLEntity entity, Constant value) {
		return new AnnotationFactory(annotationProperty, entity, value);
	}

	protected Object[] parts() {
		return new Object[] { annotationProperty, entity, value };
	}
}
