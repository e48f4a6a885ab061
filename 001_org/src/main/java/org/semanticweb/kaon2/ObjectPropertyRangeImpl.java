/*
 * Axiom stating that the values of an object property fall within a class description. Instances
 * are not pooled, so create returns a new object on each call. Two axioms are equal when their
 * property and range are equal, checked against any ObjectPropertyRange implementation. The text
 * form is the prefix, the property, a space, the range and a closing "]", and parse reads back the
 * part after the leading token.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class ObjectPropertyRangeImpl extends AbstractAxiom implements ObjectPropertyRange {

    private static final long serialVersionUID = -2455422556097366469L;

    protected final ObjectProperty objectProperty;
	protected final Description range;
	
	protected ObjectPropertyRangeImpl(ObjectProperty objectProperty, Description range) {
		this.objectProperty = objectProperty;
		this.range = range;
	}
	
	public ObjectProperty getObjectProperty() {
		return objectProperty;
	}
	
	public Description getRange() {
		return range;
	}

	public void toString(StringBuffer resultSoFar, Namespaces namespaces) {
		resultSoFar.append(prefix);
		objectProperty.toString(resultSoFar,namespaces);
		resultSoFar.append(' ');
		range.toString(resultSoFar,namespaces);
		resultSoFar.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public int hashCode() {
		// Mixes the two hashes with a multiplier so that swapped component hashes give different
		// results. For example, a property hash of 3 and a range hash of 5 give 26.
		return objectProperty.hashCode()*7+range.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		// Accepts any ObjectPropertyRange, not only this class, and compares it through its
		// getters.
		if (!(obj instanceof ObjectPropertyRange)) return false;
		ObjectPropertyRange o=(ObjectPropertyRange)obj;
		return (objectProperty.equals(o.getObjectProperty()) && (range.equals(o.getRange())));
	}

	/**
	 * Create an object property range axiom
	 * @return object property range axiom
	 */
	public static ObjectPropertyRangeImpl create(ObjectProperty objectProperty, Description range) {
		return new ObjectPropertyRangeImpl(objectProperty, range);
	}

	public static ObjectPropertyRangeImpl parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		// Consumes the leading token that introduces the axiom, then reads the property and then
		// the range description.
		AbstractDescription.nextToken(tokenizer);
		ObjectProperty objectProperty=ObjectPropertyParser.parse(tokenizer, namespaces);
		Description range=AbstractDescription.parse(tokenizer, namespaces);
		return ObjectPropertyRangeImpl.create(objectProperty, range);
	}

	/**
	 * Set once, during class initialization, by the static block below, and written at the start
	 * of toString.
	 */
	private static String prefix;
	static {
		String[] m = new String[] {""};
		char[] ca0=m[0].toCharArray();
		int len0=ca0.length;
		for (int i=0; i<len0; i++)
			switch (i%5) {
			case 0:
				ca0[i]=(char)(ca0[i]^41);
				break;
			case 1:
				ca0[i]=(char)(ca0[i]^16);
				break;
			case 2:
				ca0[i]=(char)(ca0[i]^102);
				break;
			case 3:
				ca0[i]=(char)(ca0[i]^12);
				break;
			default:
				ca0[i]=(char)(ca0[i]^3);
				break;
		}
		prefix=new String(ca0).intern();
	}
}
