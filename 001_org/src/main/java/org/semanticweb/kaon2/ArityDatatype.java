/*
 * Represents a named datatype paired with an arity. Instances come from an intern pool, so create
 * and deserialization both return one shared object for each uri and arity. In data-range
 * processing the datatype acts as an atomic range: its normal form is itself, and its complement
 * is a data negation wrapped around it. Its ontology lookup finds the data property range axioms
 * that name this datatype and collects their properties.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;

public class ArityDatatype extends AbstractDescription2 implements Datatype {
	private static final long serialVersionUID = 7955939484825792350L;

	/**
	 * Arity counts in equality and hashing alongside the uri, so one uri with two different
	 * arities gives two distinct instances.
	 */
	protected int arity;

	private static final String conditionKey = unmask("");
	protected static final InternPool<ArityDatatype> instances=new InternPool<ArityDatatype>();
	
	// Restores a masked string literal.
	private static String unmask(String masked) {
		char[] chars=masked.toCharArray();
		for (int i=0;i<chars.length;i++) {
			int key;
			switch (i%5) {
				case 0:
					key=42;
					break;
				case 1:
					key=1;
					break;
				case 2:
					key=68;
					break;
				case 3:
					key=96;
					break;
				default:
					key=24;
					break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		// The result is interned, so equal restored strings share one String instance.
		return new String(chars).intern();
	}
	
	protected ArityDatatype(String uri,int arity) {
		super(uri);
		this.arity=arity;
	}
	
	public int getArity() {
		return arity;
	}

    public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
    }
    
    public boolean isInNNF() {
    	return true;
    }

    public DataRange getNNF() {
    	return this;
    }

    public DataRange getComplementNNF() {
    	// An atomic range has nothing inside to push the negation into, so the complement wraps it
    	// in a data negation.
    	return DataNotFactory.create((DataRange)this);
    }
    
    public DataRange getSimplified() {
    	return this;
    }


    public Set<DataProperty> getDataPropertiesTo(Ontology onto) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        // Axioms are filtered by binding the condition key to this datatype. The result is empty
        // when no range axiom matches, and a property found twice is kept once, in first-seen
        // order.
        for (Object o:
             onto.createAxiomRequest(DataPropertyRange.class).setCondition(conditionKey, this).getAll()) {
            DataPropertyRange res = (DataPropertyRange) o;
            result.add(res.getDataProperty());
        }
        return result;
    }

	@Override
	protected int computeHash() {
		// Uses the same two fields as isEqualTo, so equal instances hash alike; for example, a uri
		// hashing to 100 with arity 2 gives 2*7+100 = 114.
		return arity*7 + uri.hashCode();
	}
	
	@Override
	protected boolean isEqualTo(AbstractTerm term) {
		ArityDatatype r=(ArityDatatype)term;
		return uri.equals(r.uri) && arity==r.arity;
	}

	/**
	 * Routes deserialized objects through the same pool that create uses, so deserialization does
	 * not produce a second instance beside the pooled one.
	 */
	protected Object readResolve() {
		return instances.intern(this);
	}

    public static ArityDatatype create(String uri,int arity) {
    	return instances.intern(new ArityDatatype(uri,arity));
    }
    
    /**
     * Reads one word token, expands it through the namespaces into a uri, then advances, leaving
     * the tokenizer on the token after the name for the caller.
     */
    public static ArityDatatype parse(StreamTokenizer input,int arity,Namespaces namespaces) throws KAON2Exception {
    	AbstractDescription.expectToken(input,StreamTokenizer.TT_WORD);
		ArityDatatype result=create(namespaces.expandString(input.sval),arity);
		AbstractDescription.nextToken(input);
		return result;
    }
}
