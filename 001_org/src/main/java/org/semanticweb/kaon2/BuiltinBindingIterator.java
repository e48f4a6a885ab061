/*
 * Produces the one result row of a builtin atom: advance reads an evaluator URI from the first
 * bound term, asks the atom's resolver context for that evaluator, and puts its result in the last
 * column. Callers supply the input terms by writing into the array returned by getDefaults before
 * they call advance. next always invalidates the cursor, so each advance yields at most one row.
 */
package org.semanticweb.kaon2;

import java.io.IOException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Binding iterator for a builtin atom step.
 *
 */
public class BuiltinBindingIterator implements MetadataCursor {
    /**
     * Marks which argument positions are bound. advance takes its length as the arity, so it must
     * match the atom's arity, which sizes the other arrays.
     */
    protected final boolean[] boundFlags;
    protected final Term[] boundTerms;
    protected final Object[] resultRow;
    protected boolean invalid;
    protected int count;
    final BuiltinAtom atom;
    
    public BuiltinBindingIterator(BuiltinAtom atom,boolean[] boundFlags) {
        this.atom=atom;
        this.boundFlags=boundFlags;
        boundTerms=new Term[atom.getArity()];
        resultRow=new Object[atom.getArity()];
        invalid=true;
    }
    
    public GoalFactory getMetadata() {
        return atom;
    }
    
    public boolean[] getFlags() {
        return boundFlags;
    }

	public int[][] getIndexes() {
		return null;
	}

    public Object[] getDefaults() {
        return boundTerms;
    }
    
    public int getArity() {
        return atom.getArity();
    }

    public void advance() {
        count=0;
        invalid=true;
        if (!(boundTerms[0] instanceof Constant)) return;
        Object o=((Constant)boundTerms[0]).getValue();
        if (!(o instanceof String)) return;
        final String uri=(String)o;
        // An exception from the lookup or the evaluation is swallowed, and the cursor then stays
        // invalid with no row.
        try {
            final Term result=atom.resolver.context.getEvaluator(uri).evaluate(atom.resolver.specifics,boundTerms);
            final int arity=boundFlags.length;
            // With three arguments and flags {true,true,false}, the result fills column 2. If
            // column 2 is bound, the row is kept only when the result equals the bound term.
            if (!boundFlags[arity-1] || result.equals(boundTerms[arity-1])) {
                System.arraycopy(boundTerms,0,resultRow,0,arity);
                resultRow[arity-1]=result;
                invalid=false;
            }
        } catch (IOException e) {
        } catch (KAON2Exception e) {
        }
    }

    public void invalidate() {
        invalid=true;
    }

    public Object[] getResultRow() {
        return resultRow;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void next() {
        ++count;
        invalid=true;
    }

    public int getCount() {
        return count;
    }    
}
