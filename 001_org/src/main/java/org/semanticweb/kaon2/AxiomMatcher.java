/*
 * Tests and enumerates axioms against a relation held by a PairVisitor, whose tuples hold one
 * constant per accessor followed by the axiom itself in the last column. Each AxiomAccessor pulls
 * one value out of an axiom, and toConstant wraps it so it can fill a cursor row or a tuple.
 * matches binds every accessor column and reports whether any row exists, and violates and entails
 * test one full tuple. collectMatches binds only columns that have an index and walks every
 * combination of indexed values, adding the axiom from each result row. matches and collectMatches
 * rethrow KAON2Exception as IllegalStateException.
 */
package org.semanticweb.kaon2;

import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;

public class AxiomMatcher
{
    /**
     * Relation being queried; its tuples carry the accessor values in accessor order and the axiom
     * in column accessors.length.
     */
    protected final PairVisitor matcher;
    /**
     * Column k of every row or tuple built here is the value of accessors[k], so reordering this
     * array reorders the columns.
     */
    protected final AxiomAccessor[] accessors;

    public AxiomMatcher(final PairVisitor matcher,final AxiomAccessor[] accessors){
        this.matcher=matcher;
        this.accessors=accessors;
    }
    /**
     * Reports the matcher's arity rather than the number of accessors.
     */
    public int arity(){
        return matcher.getArity();
        
    }

    public boolean matches(final Axiom axiom){
        final boolean stop = AxiomAccessor.breakFlag;
        try
        {
            // One flag per accessor column marked bound, plus a trailing false flag that leaves
            // the axiom column free; with two accessors this is {true, true, false}.
            boolean aflag[] = new boolean[accessors.length + 1];
            for(int j = 0; j < accessors.length; j++){
                aflag[j] = true;
                if(stop)
                    break;
            }
            aflag[accessors.length] = false;
            // getDefaults returns the cursor's input row, which must be filled with the bound
            // values before open is called.
            final MetadataCursor metadatacursor = matcher.createCursor(null, null, aflag, (int[][])null);
            final Object[] rowInput = metadatacursor.getDefaults();
            for(int k = 0; k < accessors.length; k++){
                rowInput[k] = toConstant(accessors[k].getValue(axiom));
                if(stop)
                    break;
            }
            metadatacursor.open();
            try
            {
                // Any row at all means the axiom's values occur in the relation, so a
                // non-exhausted cursor gives true.
                boolean main = metadatacursor.isExhausted();
                final boolean end = !main;
                final boolean nonEmpty = end;
                return nonEmpty;
            }
            finally
            {
                // Closing in finally releases the cursor even when isExhausted throws.
                metadatacursor.close();
            }
        }
        catch(final KAON2Exception kaon2exception)
        {
            // Wrapping as an unchecked exception lets matches keep a signature without
            // KAON2Exception.
            final IllegalStateException illegalstateexception = new IllegalStateException(message, kaon2exception);
            throw illegalstateexception;
        }
        
    }
    /**
     * indices maps an accessor's name to its IndexedAccess; accessors with no entry stay unbound
     * and match any value. Results are added to matches, and the Set collapses axioms found by
     * several combinations.
     */
    public void collectMatches(final Map<String, IndexedAccess> indices, final Set<Axiom> matches){
        final boolean stop = AxiomAccessor.breakFlag;
        try
        {
            final IndexedAccess[] accesses = new IndexedAccess[accessors.length];
            final int[] ptr = new int[accessors.length];
            // One flag per accessor plus a trailing false for the axiom column; only indexed
            // columns are set to true.
            final boolean[] nullness = new boolean[accessors.length + 1];
            final int length = accessors.length;
            for(int i = 0; i < length; i++){
                accesses[i] = indices.get(accessors[i].name);
                if(accesses[i] != null){
                    nullness[i] = true;
                    if(stop)
                        nullness[i] = false;
                }
                else
                    nullness[i] = false;
                if(stop)
                    break;
            }
            
            nullness[length] = false;
            enumerate(accesses, ptr,nullness, 0, matches);
            return;
        }
        catch(final KAON2Exception kaon2exception)
        {
            final IllegalStateException illegalstateexception = new IllegalStateException(message, kaon2exception);
            throw illegalstateexception;
        }

        
    }
    /**
     * Recursion over accessor positions, where pointers[i] selects the current element of
     * accesses[i]; once index reaches arity every indexed column has a value and one query runs.
     * With two indexed accessors of sizes 2 and 3, six queries run, and an index of size 0 runs
     * none.
     */
    protected void enumerate(final IndexedAccess[] accesses, final int[] pointers,final boolean[] nullness, final int index,final Set<Axiom> matches) throws KAON2Exception{
        final boolean stop = AxiomAccessor.breakFlag;
        final int arity = accessors.length;
        if(index == arity){
            // A fresh cursor is created for every combination, bound with the values the pointers
            // currently select.
            final MetadataCursor cursor = matcher.createCursor(null, null, nullness, (int[][])null);
            final Object rowInput[] = cursor.getDefaults();
            for(int i = 0; i < arity; i++){
                if(accesses[i] != null)
                    rowInput[i] = toConstant(accesses[i].get(pointers[i]));
                if(stop)
                    break;
            }
            
            cursor.open();
            try{
                // The row array is read once, and the loop relies on next() refreshing that same
                // array.
                Object copy[] = cursor.getRow();
                do{
                    if(cursor.isExhausted())
                        break;
                    // The axiom is taken from the column after the accessor values, through
                    // axiomAt.
                    matches.add(axiomAt(copy, arity));
                    cursor.next();
                }while(!stop);
                
            }finally{
                cursor.close();
            }
            if(!stop)
                return;
        }
        final IndexedAccess indexed=accesses[index];
        // An unindexed position adds no loop level; the recursion moves straight to the next
        // position.
        if(indexed == null){
            enumerate(accesses, pointers,nullness, index + 1,matches);
            if(!stop)
                return;
        }

        // pointers is shared across sibling branches, so each level restarts its own slot at 0.
        pointers[index] = 0;
        while(pointers[index] < indexed.size()){
            enumerate(accesses, pointers,nullness, index + 1,matches);
            pointers[index]++;
            if(stop){
                break;
            }
        }
        
    }
    /**
     * Builds the full tuple, with the axiom last, and returns true when the matcher's testTuple
     * rejects it; unlike matches, a KAON2Exception propagates unchanged.
     */
    public boolean violates(final Axiom axiom) throws KAON2Exception{
        Object terms[]= new Object[accessors.length + 1];
        for(int i = 0; i < accessors.length; i++){
            terms[i] = toConstant(accessors[i].getValue(axiom));
            if(AxiomAccessor.breakFlag)
                break;
        }
        
        terms[accessors.length] = axiom;
        return !matcher.testTuple(terms);
        
    }
    /**
     * Returns true only when the matcher holds exactly this tuple; it differs from violates by
     * using containsTuple instead of testTuple.
     */
    public boolean entails(final Axiom axiom){
        final Object row[] = new Object[accessors.length + 1];
        for(int i = 0; i < accessors.length; i++){
            final Object rawData = accessors[i].getValue(axiom);
            final Constant value=toConstant(rawData);
            row[i] = value;
            if(AxiomAccessor.breakFlag){
                break;
            }
        }
        
        row[accessors.length] = axiom;
        return matcher.containsTuple(row);
    }
    private static String message;

    static {
        // XOR-decodes the embedded message with a five-value repeating key
        final char chars[] = "".toCharArray();
        int i = 0;
        do{
            final int mod = i % 5;
            final int key = mod == 0 ? 62 : mod == 1 ? 119 : mod == 2 ? 16 : mod == 3 ? 50 : 27;
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }while(i < chars.length);
        message = new String(chars).intern();
    }
    /**
     * Constants pass through unchanged, and any other value is wrapped by the factory, so raw
     * values and constants fill rows alike.
     */
    protected Constant toConstant(final Object data){
        
        if(data instanceof Constant) 
            return (Constant)data; 
        return KAON2Manager.factory().constant(data);
    }

    /**
     * The axiom sits at index arity, right after all the accessor columns.
     */
    protected Axiom axiomAt(final Object operands[], final int arity){
        return (Axiom)operands[arity];
    }
    public void release(){
        matcher.release();
        
    }

}
