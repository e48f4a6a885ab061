/*
 * Multiset of Descriptions. A TupleHashTable over one-column rows gives each distinct description
 * a row index, and countsByIndex at that index counts how many times it was added.
 * removeDescription decrements the count and drops the row when it reaches zero, and
 * getDescriptions walks the table's rows to list the distinct descriptions.
 */
package org.semanticweb.kaon2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.elements.Description;

public class DescriptionSet
{
    /**
     * Growth step for countsByIndex; the array is always sized in multiples of 512.
     */
    protected static int initialSize=0x200;
    protected final TupleHashTable counts;
    /**
     * A single key row reused by every call, so two calls on one instance must not overlap.
     */
    protected final Object[] keyHolder;
    protected int[] countsByIndex;

    public DescriptionSet()
    {
        counts = new TupleHashTable(new ObjectRowTable(1));
        keyHolder = new Object[1];
        countsByIndex = new int[initialSize];
    }

    public void addDescription(final Description description)
    {
        keyHolder[0] = description;
        // addOrGet returns the row index of the existing row or of the one it just added, and that
        // index addresses the count.
        final int pos = counts.addOrGet(keyHolder, null);
        ensureCapacity(pos);
        countsByIndex[pos]++;
    }

    /**
     * Expects a description that was added earlier; the row goes away only when its count drops to
     * zero.
     */
    public void removeDescription(final Description description)
    {
        keyHolder[0] = description;
        final int index = counts.find(keyHolder);
        if(--countsByIndex[index] == 0)
            counts.remove(keyHolder);
    }
    protected void ensureCapacity(final int index){
        if(index >= countsByIndex.length){
            // Rounds up to the next multiple of initialSize past index; for index 700 that is (700
            // / 512 + 1) * 512 = 1024.
            final int newCountsByIndex[]=new int[(index / initialSize + 1) * initialSize];
            System.arraycopy(countsByIndex, 0, newCountsByIndex, 0, countsByIndex.length);
            countsByIndex = newCountsByIndex;
        }        
    }

    public Set<Description> getDescriptions(){
        // An empty table yields the shared immutable empty set; otherwise a new HashSet is built.
        if(counts.getTupleStore().getRowCount() == 0)
            return Collections.emptySet();
        Set<Description> result = new HashSet<Description>();
        DocumentNode cursor = counts.getTupleStore().iterator();
        try{
            cursor.open();
            try{
                Object row[] = cursor.getRow();
                do{
                    if(cursor.isExhausted())
                        break;
                    Description key = (Description)row[0];
                        result.add(key);
                    cursor.next();
                }while(!AxiomAccessor.breakFlag);                
            }finally{
                cursor.close();
            }
        }catch(KAON2Exception _ex){
            
        }
        return result;
    }
    public void clear(){
        counts.clear();
        // Zeroing the counts means row indexes handed out again after clear start counting from 0.
        Arrays.fill(countsByIndex, 0);
        
    }

}
