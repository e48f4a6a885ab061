// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;

/** The fragment's data property: a binary predicate named by its URI, interned. */
public class DataPropertyFactory extends AbstractDescription2 implements DataProperty {
	protected static final InternPool<DataPropertyFactory> pool = new InternPool<DataPropertyFactory>();

	protected DataPropertyFactory(String uri) {
		super(uri);
	}

	public static DataPropertyFactory create(String uri) {
		return pool.intern(new DataPropertyFactory(uri));
	}

	public static DataPropertyFactory parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		AbstractDescription.expectToken(tokenizer, StreamTokenizer.TT_WORD);
		DataPropertyFactory result = create(namespaces.expandString(tokenizer.sval));
		AbstractDescription.nextToken(tokenizer);
		return result;
	}

	public int getArity() {
		return 2;
	}

	/** The super-properties named by the ontology's SubDataPropertyOf axioms. */
	public Set<DataProperty> getSuperDataProperties(Ontology ontology) throws KAON2Exception {
		Set<DataProperty> result = new LinkedHashSet<DataProperty>();
		for (SubDataPropertyOf axiom : ontology.createAxiomRequest(SubDataPropertyOf.class).getAll())
			if (equals(axiom.getSubDataProperty()))
				result.add(axiom.getSuperDataProperty());
		return result;
	}

	/** The properties the ontology's EquivalentDataProperties axioms make equivalent to this one. */
	public Set<DataProperty> getEquivalentDataProperties(Ontology ontology) throws KAON2Exception {
		Set<DataProperty> result = new LinkedHashSet<DataProperty>();
		for (EquivalentDataProperties axiom : ontology.createAxiomRequest(EquivalentDataProperties.class).getAll())
			if (axiom.getDataProperties().contains(this))
				result.addAll(axiom.getDataProperties());
		result.remove(this);
		return result;
	}
}
