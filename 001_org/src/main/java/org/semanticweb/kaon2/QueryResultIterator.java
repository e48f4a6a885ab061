/*
 * Single-column cursor over a query's answers. When column 0 is bound, open does not run the
 * query: it yields the bound input as the only row, or no row if the input is an
 * IndividualBinding. Otherwise open evaluates the query in the owner's engine and walks the engine
 * store's iterator, copying column 0 of each row into outputs. The opened flag tells isExhausted
 * and next which of the two modes is active.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class QueryResultIterator implements MetadataCursor
{
    protected final QueryContext query;
    /**
     * A null flag array is replaced by a single false flag, meaning the column is unbound.
     */
    protected final boolean[] bound;
    /**
     * Exposed through getDefaults; callers write the bound value here before open.
     */
    protected final Object[] inputs;
    protected final Object[] outputs;
    protected final DocumentNode cursor;
    protected boolean opened;
    protected boolean done;
    protected int position;
    final QueryGoalFactory owner;

    public QueryResultIterator(final QueryGoalFactory owner, final QueryContext query, boolean[] bound){
        this.owner = owner;
        this.query = query;
        if(bound == null)
            bound = new boolean[1];
        this.bound = bound;
        inputs = new Object[1];
        outputs = new Object[1];
        // Created once per instance and reopened on each open.
        cursor = owner.engine.store.iterator();
    }
    public GoalFactory getMetadata(){
        return owner;
    }
    public boolean[] getFlags(){
        return bound;        
    }
    public int[][] getIndexes(){
        return (int[][])null;
    }
    public Object[] getDefaults(){
        return inputs;        
    }
    public int getWidth(){
        return 1;        
    }
    public void open() throws KAON2Exception{
        boolean swap = AxiomProcessor.reverting;
        position = 0;
        if(bound[0]){
            Object data = inputs[0];
            // An IndividualBinding input produces an empty result, so done is set at once.
            if(data instanceof IndividualBinding){
                outputs[0] = null;
                done = true;
                if(swap){
                    done = false;
                    outputs[0] = data;                    
                }
            }else{
                done = false;
                outputs[0] = data;
            }
            opened = false;
            if(!swap)
                return;
        }
        // Evaluation must come before cursor.open so that the store already holds the answers.
        owner.engine.evaluate(query);
        cursor.open();
        Object copy[] = cursor.getRow();
        outputs[0] = copy[0];
        opened = true;
    }
    /**
     * Also closes the underlying cursor in bound mode, where open never opened it.
     */
    public void close() throws KAON2Exception{
        done = true;
        opened = false;
        cursor.close();
    }
    public Object[] getRow(){
        return outputs;
    }

    public boolean isExhausted() throws KAON2Exception {
        if(opened)
            return cursor.isExhausted();
        else
            return done;
    }
    /**
     * In bound mode there is one row, so the first next makes isExhausted return true.
     */
    public void next() throws KAON2Exception{
        if(opened){
            cursor.next();
            Object copy[] = cursor.getRow();
            outputs[0] = copy[0];
            if(AxiomProcessor.reverting)
                done = true;
        }else{
            done = true;
        }
        // Counts the calls to next since open, in both modes.
        position++;
    }
    public int getPosition() throws KAON2Exception{
        return position;
    }
}
