/*
 * Represents a class description that lists a fixed set of individuals. The factory methods and
 * readResolve intern every instance through a shared InternPool, and the pool matches instances
 * using computeHash and sameAs on the individual set. The enumeration counts as already being in
 * negation normal form and as its own simplified form, while its complement is handed to
 * ObjectComplement. parse reads individuals until a closing bracket and passes them to
 * fromCollection.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;

public class ObjectOneOfImpl extends AbstractDescription implements ObjectOneOf {

    private static final long serialVersion=-2099163315349072389L;

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////
        
    protected final Set<Individual> individuals;

    /**
     * Protected so that instances are made only through the factories, which intern them.
     */
    protected ObjectOneOfImpl(Set<Individual> individuals) {
        this.individuals=individuals;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////
        
    public Set<Individual> getIndividuals() { return individuals; }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * The enumeration holds no negation to push inward, so it counts as NNF, and getNNF and
     * getSimplified both return this.
     */
    public boolean isInNNF() { return true; }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        // Output is message, then each individual after a space, then ']'; a nonzero mode ends the
        // loop after the individual just written.
        buffer.append(message);
        for (Individual individual : individuals) {
            buffer.append(' ');
            individual.toString(buffer,namespaces);
            if (mode!=0) break;
        }
        buffer.append(']');
    }

    public Description getNNF() { return this; }

    public Description getComplementNNF() {
        // The complement cannot be expressed as an enumeration, so it is built by ObjectComplement
        // from this description.
        return ObjectComplement.intern2((Description)this);
    }

    public Description getSimplified() { return this; }

    //////////////////////////////////////  Functions  ////////////////////////////////////

    @Override
    protected int computeHash() {
        // Based only on the set, so two enumerations of the same individuals in any order land
        // together in the pool.
        return individuals.hashCode();
    }

    @Override
    protected boolean sameAs(AbstractTerm term) {
        // The cast assumes the pool compares only instances of this class.
        return individuals.equals(((ObjectOneOfImpl)term).individuals);
    }
        
    //////////////////////////////////////  Factory Methods  ////////////////////////////////////

    protected final static InternPool<ObjectOneOfImpl> pool=new InternPool<ObjectOneOfImpl>();

    protected Object readResolve() {
        // Returning the pooled instance keeps deserialized enumerations interned together with
        // those the factories create.
        return pool.intern(this);
    }

    public static ObjectOneOfImpl fromCollection(Collection<Individual> individuals) {
        // Repeated individuals collapse into one set element before interning.
        return pool.intern(new ObjectOneOfImpl(SetUtil.toSet(individuals)));
    }

    public static ObjectOneOfImpl fromIndividuals(Individual... individuals) {
        return pool.intern(new ObjectOneOfImpl(SetUtil.arrayToSet(individuals)));
    }

    public static ObjectOneOfImpl parse(StreamTokenizer in,Namespaces namespaces) throws KAON2Exception {
        // Advances once, then parses individuals until the current token is ']', keeping
        // first-seen order and dropping repeats; a nonzero mode stops after the first individual.
        nextToken(in);
        Set<Individual> individuals=new LinkedHashSet<Individual>();
        while (in.ttype!=']') {
            individuals.add(org.semanticweb.kaon2.IndividualParser.parse(in,namespaces));
            if (AbstractDescription.mode!=0) break;
        }
        return ObjectOneOfImpl.fromCollection(individuals);
    }

    /**
     * Prefix written by toString before the individuals.
     */
    private static String message;

    // Decodes the obfuscated message text.
    static {
        // Builds message by XORing each character with one of five keys chosen by its position
        // modulo 5.
        char[] chars="".toCharArray();
        int i=0;
        do {
            int key;
            switch (i%5) {
                case 0: key=41; break;
                case 1: key=61; break;
                case 2: key=58; break;
                case 3: key=63; break;
                default: key=41; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        message=new String(chars).intern();
    }
}
