/*
 * Models an "all values" restriction of an object property to a description as an immutable term.
 * New instances come from create, which passes each one through a shared intern pool, and
 * readResolve does the same after deserialization. The NNF and simplification methods rebuild the
 * restriction around the transformed inner description, while toString and parse handle the text
 * form.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an "all" condition on the values of an object property,
 * restricted to a description (==set of individuals).
 */
public class ObjectAllDescription extends AbstractDescription implements ObjectAll {
    private static final long VERSION_ID = -860011072030543676L;

    // The object property.
    protected final ObjectProperty objectProperty;
    // The description.
    protected final Description description;

    /**
     * The pool matches entries using computeHashCode and isEqualTo.
     */
    protected final static InternPool<ObjectAllDescription> pool=new InternPool<ObjectAllDescription>();
    private static String prefix;

    // Decodes the prefix written before the property.
    static {
        // Computes prefix once at class load by XOR-ing each character with a key chosen by index
        // mod 5, then interning the result.
        char[] chars = "".toCharArray();
        for( int i = 0; i < chars.length; i++ ) {
            int key;
            switch(i%5) {
              case 0: key = 74; break;
              case 1: key = 126; break;
              case 2: key = 54; break;
              case 3: key = 121; break;
              default: key = 118;
            }
            chars[i] = (char)(chars[i]^key);
        }
        prefix = new String(chars).intern();
    }

    /**
     * Create a new concept.
     * @param objectProperty an object property.
     * @param description a description.
     */
    protected ObjectAllDescription(ObjectProperty objectProperty,Description description) {
        this.objectProperty=objectProperty;
        this.description=description;
    }

    public ObjectProperty getObjectProperty() {
        return objectProperty;
    }

    public Description getDescription() {
        return description;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * The restriction is in NNF exactly when its inner description is.
     */
    public boolean isInNNF() {
        return description.isInNNF();
    }

    /**
     * Returning this when already in NNF avoids a pool lookup.
     */
    public Description getNNF() {
        if (isInNNF())
            return this;

        // recursively transform the negation normal form
        return create(objectProperty,description.getNNF());
    }

    /**
     * Builds the complement from the complement NNF of the inner description and hands
     * construction to ObjectAllFactory rather than to create.
     */
    public Description getComplementNNF() {
        return ObjectAllFactory.create(objectProperty,description.getComplementNNF());
    }

    /**
     * When the simplified description equals TOP, the whole restriction collapses to TOP;
     * otherwise it is rebuilt around the simplified description.
     */
    public Description getSimplified() {
        Description description=this.description.getSimplified();
        if (OWLClassImpl.TOP.equals(description))
            return OWLClassImpl.TOP;
        else
            return create(this.objectProperty,description);
    }

    /**
     * Writes prefix, the property, a space, the description and a closing ']'.
     */
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append(prefix);
        objectProperty.toString(buffer,namespaces);
        buffer.append(' ');
        description.toString(buffer,namespaces);
        buffer.append(']');
    }

    @Override
    protected int computeHashCode() {
        // For example, a property hash of 3 and a description hash of 5 give 3*7+5 = 26.
        return objectProperty.hashCode()*7+description.hashCode();
    }

    @Override
    protected boolean isEqualTo(AbstractTerm o) {
        ObjectAllDescription temp=(ObjectAllDescription)o;
        return (objectProperty==temp.objectProperty) && (description==temp.description);
    }

    /**
     * Replaces a deserialized copy with the pooled instance, so reference comparisons keep
     * holding.
     */
    protected Object readResolve() {
        return pool.intern(this);
    }

    public static ObjectAllDescription create(ObjectProperty objectProperty,Description description) {
        return pool.intern(new ObjectAllDescription(objectProperty,description));
    }

    /**
     * Discards one token first, then reads the property and the description in that order.
     */
    public static ObjectAllDescription parse(StreamTokenizer in,Namespaces namespaces) throws KAON2Exception {
        nextToken(in);
        ObjectProperty objectProperty=ObjectPropertyParser.parse(in,namespaces);
        Description description=AbstractDescription.parseDescription(in,namespaces);
        return create(objectProperty,description);
    }

}
