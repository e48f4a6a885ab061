// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/** The fragment's object property: a binary predicate named by its URI, interned. */
public class ObjectPropertyParser extends AbstractDescription2 implements ObjectProperty {
	protected static final InternPool<ObjectPropertyParser> pool = new InternPool<ObjectPropertyParser>();

	protected ObjectPropertyParser(String uri) {
		super(uri);
	}

	public static ObjectPropertyParser create(String uri) {
		return pool.intern(new ObjectPropertyParser(uri));
	}

	public static ObjectPropertyParser parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		AbstractDescription.expectToken(tokenizer, StreamTokenizer.TT_WORD);
		ObjectPropertyParser result = create(namespaces.expandString(tokenizer.sval));
		AbstractDescription.nextToken(tokenizer);
		return result;
	}

	public int getArity() {
		return 2;
	}

	/** The super-properties named by the ontology's SubObjectPropertyOf axioms. */
	public Set<ObjectProperty> getSuperObjectProperties(Ontology ontology) throws KAON2Exception {
		Set<ObjectProperty> result = new LinkedHashSet<ObjectProperty>();
		for (SubObjectPropertyOf axiom : ontology.createAxiomRequest(SubObjectPropertyOf.class).getAll())
			if (equals(axiom.getSubObjectProperty()))
				result.add(axiom.getSuperObjectProperty());
		return result;
	}

	/** The properties the ontology's EquivalentObjectProperties axioms make equivalent to this one. */
	public Set<ObjectProperty> getEquivalentObjectProperties(Ontology ontology) throws KAON2Exception {
		Set<ObjectProperty> result = new LinkedHashSet<ObjectProperty>();
		for (EquivalentObjectProperties axiom : ontology.createAxiomRequest(EquivalentObjectProperties.class).getAll())
			if (axiom.getObjectProperties().contains(this))
				result.addAll(axiom.getObjectProperties());
		result.remove(this);
		return result;
	}
}
