/*
 * Represents the OWL restriction whose members are related through an object property to one given
 * individual, as an immutable description. Instances come from create, parse or deserialization,
 * each of which passes them through a shared intern pool. The restriction counts as already in NNF
 * and already simplified, and its complement follows the equivalence that not (some p in {a}) is
 * the same as all p in not {a}.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class ObjectHasValueImpl
      extends AbstractDescription
      implements ObjectHasValue {
    private static final long serialVersionUID = -3639136037414198870L;

    protected final ObjectProperty objectProperty;
    protected final Individual individual;

    /**
     * Protected so outside code builds instances through create, which interns them.
     */
    protected ObjectHasValueImpl(ObjectProperty objectProperty, Individual individual) {
        this.objectProperty = objectProperty;
        this.individual = individual;
    }

    public ObjectProperty getObjectProperty() {
        return objectProperty;
    }

    public Individual getIndividual() {
        return individual;
    }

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
        // The complement of p value a is built as a one-of set holding just the individual,
        // negated through ObjectComplement.intern2 and placed under a universal restriction on the
        // same property.
        return ObjectAllDescription.create(objectProperty, ObjectComplement.intern2((Description) ObjectOneOfImpl.fromIndividuals(individual)));
    }

    public Description getSimplified() {
        return this;
    }

    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append(PREFIX);
        objectProperty.toString(buffer, namespaces);
        buffer.append(' ');
        individual.toString(buffer, namespaces);
        buffer.append(']');
    }

    @Override
    protected int computeHashCode() {
        // Multiplies the property hash by 7 before adding the individual hash, so swapping the two
        // hash values changes the result.
        return objectProperty.hashCode() * 7 + individual.hashCode();
    }

    @Override
    protected boolean isEqualTo(AbstractTerm _other) {
        ObjectHasValueImpl other = (ObjectHasValueImpl) _other;
        // Compares both parts by reference, so two instances are equal only when they hold the
        // very same property and individual objects.
        return objectProperty == other.objectProperty && individual == other.individual;
    }

    protected final static InternPool<ObjectHasValueImpl> interner = new InternPool<ObjectHasValueImpl>();

    /**
     * Java serialization calls readResolve after reading, so a deserialized instance is replaced
     * by the pool's result for it.
     */
    protected Object readResolve() {
        return interner.intern(this);
    }

    public static ObjectHasValueImpl create(ObjectProperty objectProperty, Individual individual) {
        return interner.intern(new ObjectHasValueImpl(objectProperty, individual));
    }

    /**
     * Skips the leading token, reads the property and then the individual, and interns the pair;
     * it reads nothing after the individual itself.
     */
    public static ObjectHasValueImpl parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        nextToken(tokenizer);
        return create(ObjectPropertyParser.parse(tokenizer, namespaces), IndividualParser.parse(tokenizer, namespaces));
    }

    private static final String PREFIX;

    // Decodes the string constant used for printing.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        PREFIX = new String(chars).intern();
    }

}
