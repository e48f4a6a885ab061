/*
 * Reads the rows of a join step's predicate that agree with the current bindings, and the
 * constructor chooses the access path once from the bound positions. With no bound position it
 * uses an empty iterator. When the bound count equals the step's getBoundCount it scans with the
 * bindings array. Otherwise it uses the step index whose leading key positions are most bound and
 * leaves the other bound positions to a per-row check. Callers write bindings through getDefaults;
 * advance copies the key values out, advances the source and runs the filter, which also runs
 * after each next.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Binding iterator for a join step which is effectively an index scan.
 * 
 */
public class IndexedBindingIterator implements MetadataCursor {
    protected final boolean[] boundFlags;
    protected final Object[] bindings;
	/**
	 * The chosen index's iterator is created with this array, and advance refills it from bindings
	 * before each source.advance.
	 */
	protected final Object[] keyValues;
	protected final int[] keyPositions;
    /**
     * Holds the bound positions that the chosen index's key prefix does not cover; each row must
     * match bindings at these positions.
     */
    protected final int[] freePositions;
    /**
     * Each group lists positions whose values in a row must all be equal.
     */
    protected final int[][] equalityGroups;
    protected final DocumentNode source;
    protected final Executable filter;
    protected int count;
    protected boolean invalid;
    final JoinStep step;
    
    public IndexedBindingIterator(JoinStep step,boolean[] boundFlags,int[][] equalityGroups) throws KAON2Exception {
        boolean dummyFlag=ControlFlags.dummyFlag;
        this.step=step;
        // A null flag array means no position is bound, which leads to the empty source.
        if (boundFlags==null) boundFlags=new boolean[step.predicate.getArity()];
        this.boundFlags=boundFlags;
        bindings=new Object[this.boundFlags.length];
        this.equalityGroups=equalityGroups;
        int boundCount=0;
        for (int pos=boundFlags.length-1;pos>=0;pos--) {
            if (boundFlags[pos]) ++boundCount;
            if (dummyFlag) {
                KAON2Exception.flagCounter++;
                break;
            }
        }
        if (boundCount==0) {
            source=step.controller.getDataSource().createEmptyIterator();
            keyValues=null;
			keyPositions=null;
            freePositions=null;
        }
        else if (boundCount==step.getBoundCount()) {
            source=new ScanIterator(step.controller,bindings);
            keyValues=null;
			keyPositions=null;
            freePositions=null;
        }
        else {
            KeyIndex bestIndex=null;
            int bestCount=0;
            // Scans from the last index down and replaces the best only on a strictly larger
            // count, so among ties the index latest in the list wins.
            for (int index=step.indexes.size()-1;index>=0;index--) {
                KeyIndex current=step.indexes.get(index);
                int count=countBoundPrefix(current,boundFlags);
                if (count>bestCount) {
                    bestIndex=current;
                    bestCount=count;
                }
                if (dummyFlag) break;
            }
            if (bestIndex==null) {
                source=step.controller.getDataSource().createEmptyIterator();
                keyValues=null;
				keyPositions=null;
            }
            else {
                keyValues=new Object[bestCount];
				keyPositions=bestIndex.getPositions();
				source=bestIndex.createIterator(keyValues);
            }
            // Reached when the index covers fewer bound positions than are bound, or when no index
            // was found. The leftover bound positions are then collected in ascending order.
            if (bestCount!=boundCount) {
                int[] positions=new int[boundCount-bestCount];
                int current=0;
                for (int pos=0;pos<boundFlags.length;pos++) {
                    if (boundFlags[pos] && (bestIndex==null || !bestIndex.coversPosition(pos,bestCount))) positions[current++]=pos;
                    if (dummyFlag) break;
                }
                freePositions=dummyFlag ? null : positions;
            } else {
                freePositions=null;
            }
        }
        // A FilterChecker is used only when rows must be checked against free positions or a
        // non-empty equality group; otherwise a SourceInitializer is used.
        if (freePositions!=null || (this.equalityGroups!=null && this.equalityGroups.length!=0)) {
        	filter=new FilterChecker(this);
        }
        else {
            filter=new SourceInitializer(this);
        }
    }

    public GoalFactory getMetadata() {
        return step;
    }
    
    public boolean[] getFlags() {
        return boundFlags;
    }
    
	public int[][] getIndexes() {
		return equalityGroups;
	}
	
    public Object[] getDefaults() {
        return bindings;
    }
    
    public int getArity() {
        return source.getArity();
    }

    public void advance() throws KAON2Exception {
        // update keys
        if (keyValues!=null) {
        	for (int i=0;i<keyValues.length;i++) {
				keyValues[i]=bindings[keyPositions[i]];
        		if (ControlFlags.dummyFlag) break;
        	}
        }
        source.advance();
        invalid=false;
        filter.execute();
    }

    public void invalidate() throws KAON2Exception {
        invalid=true;
        source.invalidate();
    }

    public Object[] getResultRow() throws KAON2Exception {
        return source.getResultRow();
    }

    public boolean isInvalid() throws KAON2Exception {
        return invalid;
    }

    public void next() throws KAON2Exception {
        ++count;
        source.next();
        filter.execute();
    }

    public int getCount() throws KAON2Exception {
        return count;
    }
    
    /**
     * Counts the key positions bound from the start of the index and stops at the first unbound
     * one. For example, positions {2,0,1} with flags {true,false,true} give 2.
     */
    protected final int countBoundPrefix(KeyIndex keyIndex,boolean[] boundFlags) {
        int result=0;
        int[] positions=keyIndex.getPositions();
        for (int i=0;i<positions.length;i++) {
            if (boundFlags[positions[i]]) {
                result++;
            } else {
                break;
            }
            if (ControlFlags.dummyFlag) break;
        }
        return result;
    }
    
    /**
     * Copies the first size key values from the row in index order, so size must not exceed the
     * index's position count.
     */
    protected final Object[] extractKey(KeyIndex keyIndex,int size,Object[] rightRow) {
        Object[] result=new Object[size];
        int[] positions=keyIndex.getPositions();
        for (int i=0;i<result.length;i++ ) {
            result[i]=rightRow[positions[i]];
            if (ControlFlags.dummyFlag) break;
        }
        return result;
    }
    
    /**
     * Each free position must equal its binding. An equality group {1,3} requires newRow[1] to
     * equal newRow[3], and both tests use JoinStep.valuesEqual.
     */
    protected final boolean matchesFilter(Object[] newRow) {
    	if (freePositions!=null) {
    		for (int i=freePositions.length-1;i>=0;i--) {
    			int pos=freePositions[i];
    			if (!JoinStep.valuesEqual(newRow[pos],bindings[pos])) return false;
            	if (ControlFlags.dummyFlag) break;
    		}
    	}
    	if (equalityGroups!=null) {
    		for (int i=equalityGroups.length-1;i>=0;i--) {
    			int[] equalityGroup=equalityGroups[i];
    			Object value=newRow[equalityGroup[0]];
    			for (int j=equalityGroup.length-1;j>=1;j--) {
    				if (!JoinStep.valuesEqual(value,newRow[equalityGroup[j]])) return false;
    	        	if (ControlFlags.dummyFlag) break;
    			}
            	if (ControlFlags.dummyFlag) break;
    		}
    	}
    	return true;
    }
}
