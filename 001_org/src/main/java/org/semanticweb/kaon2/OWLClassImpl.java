/*
 * Represents a named OWL class with one shared instance per entity ID. The instances are kept in a
 * static InternPool, and readResolve re-interns them after deserialization. The query methods each
 * build an axiom request on an Ontology, filter it with a condition that names this class under
 * one of the keywords entries, and collect one side of every matching axiom into a LinkedHashSet.
 * A named class is already in negation normal form, so the NNF and simplification methods return
 * this instance. TOP, BOTTOM and keywords are set up during class initialization.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class OWLClassImpl extends AbstractDescription2 implements OWLClass {

    private static final long serialVersionUID = -5549071422515034875L;

    private static String[] keywords;

	/**
	 * Must be declared before TOP and BOTTOM. Static initializers run in textual order, and
	 * create() would find the pool still null if it came later.
	 */
	protected static final InternPool<OWLClassImpl> cache = new InternPool<OWLClassImpl>();

	public static final OWLClassImpl TOP=create(decodeChars(xorFirstChar("")));

	protected OWLClassImpl(String entityID) {
		super(entityID);
	}

	public static final OWLClassImpl BOTTOM=create(decodeChars(xorFirstChar("")));

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
    }

    public boolean isInNNF() {
		return true;
	}

	public Description getNNF() {
		return this;
	}

	public Description getComplementNNF() {
		// The complement of a named class is its interned ObjectComplement wrapper.
		return ObjectComplement.intern2((Description)this);
	}

	public Description getSimplified() {
		return this;
	}
	
	public int getArity() {
		return 1;
	}

	public Set<Description> getSuperDescriptions(Ontology ontology) throws KAON2Exception {
		Set<Description> result=new LinkedHashSet<Description>();
		for (SubClassOf sub : ontology.createAxiomRequest(SubClassOf.class).setCondition(keywords[4],this).getAll()) {
			result.add(sub.getSuperDescription());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	public Set<Description> getSubDescriptions(Ontology ontology) throws KAON2Exception {
		Set<Description> result=new LinkedHashSet<Description>();
		for (SubClassOf sub : ontology.createAxiomRequest(SubClassOf.class).setCondition(keywords[3],this).getAll()) {
			result.add(sub.getSubDescription());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	public Set<Description> getEquivalentDescriptions(Ontology ontology) throws KAON2Exception {
		Set<Description> result=new LinkedHashSet<Description>();
		// Every EquivalentClasses axiom that mentions this class contributes all of its
		// descriptions, including this class.
		for (EquivalentClasses equivalent : ontology.createAxiomRequest(EquivalentClasses.class).setCondition(keywords[2],this).getAll()) {
			result.addAll(equivalent.getDescriptions());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		// Removes this class itself. For example, EquivalentClasses(A,B,C) queried for A yields
		// {B,C}.
		result.remove(this);
		return result;
	}

	public Set<Description> getDisjointDescriptions(Ontology ontology) throws KAON2Exception {
		Set<Description> result=new LinkedHashSet<Description>();
		// Uses the same condition key as the equivalence query. This class is removed afterwards,
		// so only the other members of each disjointness axiom remain.
		for (DisjointClasses disjoint : ontology.createAxiomRequest(DisjointClasses.class).setCondition(keywords[2],this).getAll()) {
			result.addAll(disjoint.getDescriptions());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		result.remove(this);
		return result;
	}

	public Set<Individual> getMemberIndividuals(Ontology ontology) throws KAON2Exception {
		Set<Individual> result=new LinkedHashSet<Individual>();
		for (ClassMember classMember : ontology.createAxiomRequest(ClassMember.class).setCondition(keywords[1],this).getAll()) {
			result.add(classMember.getIndividual());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	public Set<ObjectProperty> getObjectPropertiesFrom(Ontology ontology) throws KAON2Exception {
		Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();
		// Domain axioms give the properties that start from this class. getDataPropertiesFrom uses
		// the same condition key on DataPropertyDomain.
		for (ObjectPropertyDomain domain : ontology.createAxiomRequest(ObjectPropertyDomain.class).setCondition(keywords[0],this).getAll()) {
			result.add(domain.getObjectProperty());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	public Set<ObjectProperty> getObjectPropertiesTo(Ontology ontology) throws KAON2Exception {
		Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();
		// Range axioms give the object properties whose values lie in this class.
		for (ObjectPropertyRange range : ontology.createAxiomRequest(ObjectPropertyRange.class).setCondition(keywords[5],this).getAll()) {
			result.add(range.getObjectProperty());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	public Set<DataProperty> getDataPropertiesFrom(Ontology ontology) throws KAON2Exception {
		Set<DataProperty> result=new LinkedHashSet<DataProperty>();
		for (DataPropertyDomain domain : ontology.createAxiomRequest(DataPropertyDomain.class).setCondition(keywords[0],this).getAll()) {
			result.add(domain.getDataProperty());
			if (AbstractDescription.flowFlag != 0)
				break;
		}
		return result;
	}

	protected Object readResolve() {
		return cache.intern(this);
	}

	/**
	 * Always builds a candidate instance, but returns the pooled instance when one with an equal
	 * ID already exists.
	 */
	public static OWLClassImpl create(String entityID) {
		return cache.intern(new OWLClassImpl(entityID));
	}

	/**
	 * Expects a word token, expands it through the namespaces into a full ID, and consumes the
	 * token.
	 */
	public static OWLClassImpl parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		AbstractDescription.expectToken(tokenizer,StreamTokenizer.TT_WORD);
		OWLClassImpl result=create(namespaces.expandString(tokenizer.sval));
		AbstractDescription.nextToken(tokenizer);
		return result;
	}

	static {
		String[] k = new String[6];
		char[] b0 = xorFirstChar("");
		char[] b1 = xorFirstChar("");
		char[] b2 = xorFirstChar("");
		char[] b3 = xorFirstChar("");
		char[] b4 = xorFirstChar("");
		char[] b5 = xorFirstChar("");
		k[0] = decodeChars(b0);
		k[1] = decodeChars(b1);
		k[2] = decodeChars(b2);
		k[3] = decodeChars(b3);
		k[4] = decodeChars(b4);
		k[5] = decodeChars(b5);
		keywords = k;
	}

	/**
	 * Changes the array only when it holds exactly one character; any longer string is returned
	 * unchanged.
	 */
	private static char[] xorFirstChar(String s) {
		char[] ba = s.toCharArray();
		if (ba.length < 2) {
			if (ba.length > 0) {
				ba[0] ^= 'z';
			}
		}
		return ba;
	}

	/**
	 * XORs each character in place with a key that repeats every five positions; for example,
	 * index 6 uses the key for i % 5 == 1, which is 38. The result is then interned.
	 */
	private static String decodeChars(char[] b) {
		for (int i = 0; i < b.length; ++i) {
			int k;
			switch (i % 5) {
				case 0: k = 66; break;
				case 1: k = 38; break;
				case 2: k = 63; break;
				case 3: k = 11; break;
				default: k = 122; break;
			}
			b[i] ^= k;
		}
		return new String(b).intern();
	}
}
