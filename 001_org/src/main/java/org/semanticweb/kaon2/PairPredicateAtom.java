/*
 * A predicate cursor over one fixed binary predicate symbol, which passes argument pairs to a
 * BindingHandler instead of keeping them. The static initializer builds the symbol once for all
 * instances. The copy constructor and withArguments carry the same handler into each new cursor
 * made for another registry.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;

public class PairPredicateAtom extends PredicateCursor {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    /**
     * The binary predicate symbol of this atom.
     */
    public final static PredicateSymbol pairPredicate;

    /**
     * The handler that receives the argument pairs.
     */
    protected final BindingHandler handler;

    public PairPredicateAtom(PredicateRegistry registry,boolean backward,BindingHandler handler) {
        super(pairPredicate,registry,backward);
        this.handler=handler;
    }

    protected PairPredicateAtom(PredicateCursor another,PredicateRegistry registry) {
        super(another,registry);
        // The cast requires another to be a PairPredicateAtom; the handler object is shared, not
        // copied.
        this.handler=((PairPredicateAtom)another).handler;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    @Override
    public AbstractPredicateLiteral withArguments(PredicateRegistry registry) {
        return new PairPredicateAtom(this,registry);
    }

    @Override
    public boolean assign(Object[] args) {
        // Only a backward cursor whose third argument is non-null uses the superclass assignment,
        // so args needs at least three slots in that case.
        if (backward && args[2]!=null)
            return super.assign(args);
        else {
            // All other calls send the first two arguments to the handler and return false.
            handler.handle(args[0],args[1]);
            return false;
        }
    }

    public BindingHandler getHandler() { return handler; }

    //////////////////////////////////////  Functions  ////////////////////////////////////

    // Decodes the obfuscated predicate name and creates the binary predicate symbol.
    static {
        // The predicate name is built by XORing each character with one of five keys chosen by its
        // position modulo 5, then registered with the factory at arity 2.
        KAON2Factory factory=KAON2Manager.factory();
        char[] chars="".toCharArray();
        int i=0;
        do {
            int key;
            switch (i%5) {
                case 0: key=37; break;
                case 1: key=49; break;
                case 2: key=36; break;
                case 3: key=16; break;
                default: key=12; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        String name=new String(chars).intern();
        pairPredicate=factory.predicateSymbol(name,2);
    }
}
