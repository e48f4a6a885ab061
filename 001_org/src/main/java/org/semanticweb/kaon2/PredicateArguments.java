/*
 * Holds the argument tuples of one predicate as rows in a hash-indexed table. Each row is two
 * cells wider than the predicate's arity, and the table keeps the join spec and index it belongs
 * to.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Predicate;

public final class PredicateArguments extends TupleHashTable {
    protected final JoinSpec context;
    protected final Predicate predicate;
    protected final int index;
    /**
     * This is a shared read buffer: getArguments overwrites it on every call, so values kept
     * across calls have to be copied before the next row is read.
     */
    protected final Object[] argumentBuffer;
    public static boolean enabled;
    
    public PredicateArguments(JoinSpec context,Predicate predicate,int id){
        // Rows and buffer use the same width, arity + 2, so each row of a binary predicate has
        // four cells.
        super(new ObjectRowTable(predicate.getArity()+2));
        this.context=context;
        this.predicate=predicate;
        this.index=id;
        this.argumentBuffer=new Object[predicate.getArity()+2];
    }
    
    public JoinSpec getContext(){
        return this.context;
    }
    
    public Predicate getPredicate(){
        return this.predicate;
    }
    
    public int getIndex(){
        return this.index;
    }
    
    public Object[] getArgumentBuffer(){
        return this.argumentBuffer;
    }
    
    public Object[] getArguments(int i){
        this.tupleStore.getRow(i,this.argumentBuffer);
        return this.argumentBuffer;
    }
    
}
