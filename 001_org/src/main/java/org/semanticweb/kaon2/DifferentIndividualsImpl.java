/*
 * Models the axiom that the individuals of a set are pairwise distinct. The set comes from the
 * factory methods or from parse, which reads individuals until a closing bracket. Each factory
 * call makes a new object, and nothing is interned. Equality accepts any DifferentIndividuals
 * implementation and compares only the individual sets, and hashCode is based on the same set so
 * that the two agree.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class DifferentIndividualsImpl extends AbstractAxiom implements DifferentIndividuals {

    private static final long serialVersion=5654718480386907394L;

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    protected final Set<Individual> individuals;

    protected DifferentIndividualsImpl(Set<Individual> individuals) {
        // The set is stored as given; the factories and parse are the places that build it.
        this.individuals=individuals;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    public Set<Individual> getIndividuals() { return individuals; }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        // Output is message, then each individual after a space, then ']'; once Flags.stopped is
        // set the loop ends after the individual just written.
        buffer.append(message);
        for (Individual variable : individuals) {
            buffer.append(' ');
            variable.toString(buffer,namespaces);
            if (Flags.stopped) break;
        }
        buffer.append(']');
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    //////////////////////////////////////  Functions  ////////////////////////////////////

    @Override
    public int hashCode() {
        // Depends on the set alone, matching equals, so equal axioms get equal hashes.
        return individuals.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this==o) return true;
        if (!(o instanceof DifferentIndividuals)) return false;
        // Because set equality ignores order, two axioms that list the same individuals in
        // different orders are equal.
        return individuals.equals(((DifferentIndividuals)o).getIndividuals());
    }

    public static DifferentIndividualsImpl fromCollection(Collection<Individual> individuals) {
        // Repeated individuals in the collection collapse into one set element.
        return new DifferentIndividualsImpl(SetUtil.toSet(individuals));
    }

    public static DifferentIndividualsImpl fromIndividuals(Individual... individuals) {
        return new DifferentIndividualsImpl(SetUtil.arrayToSet(individuals));
    }

    public static DifferentIndividualsImpl parse(StreamTokenizer in,Namespaces namespaces) throws KAON2Exception {
        // Advances once, then parses individuals until the current token is ']'; the LinkedHashSet
        // keeps their first-seen order for printing and drops repeats, and Flags.stopped ends the
        // loop early.
        AbstractDescription.nextToken(in);
        Set<Individual> individuals=new LinkedHashSet<Individual>();
        while (in.ttype!=']') {
            individuals.add(org.semanticweb.kaon2.IndividualParser.parse(in,namespaces));
            if (Flags.stopped) break;
        }
        return DifferentIndividualsImpl.fromCollection(individuals);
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
                case 0: key=46; break;
                case 1: key=73; break;
                case 2: key=66; break;
                case 3: key=19; break;
                default: key=105; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        message=new String(chars).intern();
    }
}
