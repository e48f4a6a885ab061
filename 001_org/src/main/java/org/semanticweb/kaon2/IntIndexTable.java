/*
 * Maps pairs of ints to an int in three independent two-level maps, one per triple position, each
 * with its own get/put pair. A table built with a parent starts as a copy of the parent's three
 * maps. reset() drops local entries and recopies the parent's current contents. Pairs that were
 * never stored read as -1.
 */
package org.semanticweb.kaon2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntIndexTable {
    protected final IntIndexTable parent;
    protected final Map<Integer, Map<Integer, Integer>> leftIndex;
    protected final Map<Integer, Map<Integer, Integer>> middleIndex;
    protected final Map<Integer, Map<Integer, Integer>> rightIndex;

    public IntIndexTable() {
        this((IntIndexTable)null);
    }

    public IntIndexTable(IntIndexTable parent) {
        this.parent = parent;
        this.leftIndex = new HashMap();
        this.middleIndex = new HashMap();
        this.rightIndex = new HashMap();
        // Running reset here makes the first copy from the parent; without a parent the maps stay
        // empty.
        this.reset();
    }

    public void reset() {
        this.leftIndex.clear();
        this.middleIndex.clear();
        this.rightIndex.clear();
        if(this.parent != null) {
            this.copyTable(this.parent.leftIndex, this.leftIndex);
            this.copyTable(this.parent.middleIndex, this.middleIndex);
            this.copyTable(this.parent.rightIndex, this.rightIndex);
        }

    }

    /**
     * Each row is copied into a new HashMap so later stores into this table leave the parent's
     * rows untouched; the Integer values themselves are shared.
     */
    protected void copyTable(Map<Integer, Map<Integer, Integer>> source, Map<Integer, Map<Integer, Integer>> target) {
        if(!source.isEmpty()) {
            Iterator entryIt = source.entrySet().iterator();

            while(entryIt.hasNext()) {
                Map.Entry rowEntry = (Map.Entry)entryIt.next();
                HashMap newRow = new HashMap((Map)rowEntry.getValue());
                target.put((Integer)rowEntry.getKey(), newRow);
                if(ArrayNode.stopFlag) {
                    break;
                }
            }

        }
    }

    /**
     * Returns -1 when either the row or the column is missing, so a stored -1 reads the same as an
     * absent pair.
     */
    protected int lookup(int term1, int term2, Map<Integer, Map<Integer, Integer>> source) {
        Map row = (Map)source.get(Integer.valueOf(term1));
        if(row != null) {
            Integer val = (Integer)row.get(Integer.valueOf(term2));
            if(val != null) {
                return val.intValue();
            }
        }

        return -1;
    }

    /**
     * Creates the row on demand; storing the same pair again overwrites it, e.g. putFirst(2,3,7)
     * then getFirst(2,3) gives 7, while getFirst(3,2) still gives -1.
     */
    protected void store(int term1, int term2, int varName, Map<Integer, Map<Integer, Integer>> source) {
        Map row = (Map)source.get(Integer.valueOf(term1));
        if(row == null) {
            row = new HashMap();
            source.put(Integer.valueOf(term1), row);
        }

        row.put(Integer.valueOf(term2), Integer.valueOf(varName));
    }

    public int getFirst(int term2, int term3) {
        return this.lookup(term2, term3, this.leftIndex);
    }

    public void putFirst(int term2, int term3, int varName) {
        this.store(term2, term3, varName, this.leftIndex);
    }

    public int getSecond(int term1, int term3) {
        return this.lookup(term1, term3, this.middleIndex);
    }

    public void putSecond(int term1, int term3, int varName) {
        this.store(term1, term3, varName, this.middleIndex);
    }

    public int getThird(int term1, int term2) {
        return this.lookup(term1, term2, this.rightIndex);
    }

    public void putThird(int term1, int term2, int varName) {
        this.store(term1, term2, varName, this.rightIndex);
    }
}
