/*
 * Creates predicates for a local name by turning an argument list into the factory's evaluate
 * predicate. toSignatureString builds a text such as name($1,$2), and createPredicate puts it as a
 * constant in front of the reordered arguments.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;

public class NamedPredicate implements PredicateFactory {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    protected final String namespace;
    protected final String localName;

    public NamedPredicate(String namespace,String localName) {
        this.namespace=namespace;
        this.localName=localName;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    public String getName() { return namespace; }
    public String getLocalName() { return localName; }

    /**
     * For local name p and number 3 the result is p($1,$2,$3), and number 0 gives p(); a nonzero
     * AbstractVisitor.mode ends the loop after the first placeholder.
     */
    public String toSignatureString(int number) {
        StringBuffer buffer=new StringBuffer();
        buffer.append(localName);
        buffer.append('(');
        for (int i=1;i<=number;i++) {
            if (i!=1) buffer.append(',');
            buffer.append('$');
            buffer.append(i);
            if (AbstractVisitor.mode!=0) break;
        }
        buffer.append(')');
        return buffer.toString();
    }

    public Predicate createPredicate(List<Term> arguments) throws KAON2Exception {
        // An empty list is rejected with message, because the next step removes its first element.
        if (arguments.isEmpty()) throw new KAON2Exception(message);
        // The list is changed in place, so it must be mutable: [x,y,z] becomes [y,z,x], then the
        // signature p($1,$2) is built and the list becomes ["p($1,$2)",y,z,x], and evaluate is
        // called with 4.
        arguments.add(arguments.remove(0));
        String string=toSignatureString(arguments.size()-1);
        arguments.add(0,KAON2Manager.factory().constant(string));
        return KAON2Manager.factory().evaluate(arguments.size());
    }

    /**
     * Text of the exception raised for an empty argument list.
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
                case 0: key=107; break;
                case 1: key=115; break;
                case 2: key=64; break;
                case 3: key=73; break;
                default: key=14; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        message=new String(chars).intern();
    }
    
}
