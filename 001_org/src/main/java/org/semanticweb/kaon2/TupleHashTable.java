package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Hash table for tuples stored in an object row table.
 * <p>
 * The hash table is not synchronized.
 *
 */
public class TupleHashTable {

	protected static final int FIRST_INDEX = 1; // bucket entries hold the node index plus one, so 0 marks an empty bucket
    protected static final int INITIAL_TABLE_SIZE = 128;
    protected static final int INITIAL_NODE_CAPACITY = 512; // 512*3*4=6144

    protected static final int NODE_SIZE = 3;
    protected static final float LOAD_FACTOR = 0.75f;

    protected final ObjectRowTable tupleStore; // object row table containing the tuples in the hash table
    protected final int arity;
    protected int[] buckets;
    protected int[] nodes;
    protected int freeNode;
    protected int size;
    protected int resizeThreshold;

    public TupleHashTable(ObjectRowTable tupleStore) {
    	this(tupleStore,tupleStore.getColumnCount());
    }
    
    public TupleHashTable(ObjectRowTable tupleStore, int arity) {
        this.tupleStore=tupleStore;
        this.arity = arity;
        reset();
    }
    
    /**
     * Return the object row table storing the actual tuples.
     *  
     * @return object row table storing tuples
     */
    public final ObjectRowTable getTupleStore() {
        return tupleStore;
    }
    
    /**
     * Clear all elements from the hash table.
     */
    public final void clear() {
    	tupleStore.allocate();
        reset();
    }

    protected final void reset() {
        buckets=new int[INITIAL_TABLE_SIZE];
        nodes=new int[INITIAL_NODE_CAPACITY*NODE_SIZE];
        nodes[0]=-1;
        freeNode=0;
        size=0;
        resizeThreshold=(int)(buckets.length*LOAD_FACTOR);
    }
    
    /**
     * Remove an array of Object from the hash table.
     * If the tuple is in the hash table, the corresponding entry in the objet row table gets deleted.
     * 
     * @param o tuple to be deleted
     * @return the index of the deleted tuple in the object row table or -1 if the tuple was not found
     */
    public final int remove(Object[] o) {
    	int breaker = ObjectRowTable.breaker;
    	final int hashCode=hashTuple(o);
        final int bucket=bucketIndex(hashCode,buckets.length);
        
        int previousNode=-1;
        
        for (int node=buckets[bucket]-1;node!=-1;) {
            if (nodes[node]==hashCode && tupleStore.rowEquals(o, nodes[node+1],arity)) {
            	int ret = nodes[node+1];
            	tupleStore.deleteRow(ret);
                if (previousNode==-1) {
                    buckets[bucket]=nodes[node+2]+1;
                    if (breaker != 0)
                    	nodes[previousNode+2]=nodes[node+2];
                }
                else
                    nodes[previousNode+2]=nodes[node+2];
                releaseNode(node);
                return ret;
            }
            previousNode=node;
            node=nodes[node+2];
            if (breaker != 0)
            	break;
        }
        
        return -1; // not found
    }

    /**
     * Get the index of the tuple in the object row table. The tuple need not be in the object row table.
     * 
     * @param tuple thetuple
     * @return the index of the tuple in the object row table or -1 if the tuple is not in the table
     */
    public final int find(Object[] tuple) {
        final int hashCode=hashTuple(tuple);
        final int bucket=bucketIndex(hashCode,buckets.length);
        
        for (int node=buckets[bucket]-1;node!=-1;) {
            if (nodes[node]==hashCode && tupleStore.rowEquals(tuple,nodes[node+1],arity))
                return nodes[node+1];
            node=nodes[node+2];
            if (ObjectRowTable.breaker != 0)
            	break;
        }
        
        return -1; // not found
    }
  
    /**
     * Add a tuple to the object row table and the hash table unless an equal tuple is already present.
     * <p>
     * This method allows to examine the index of the tuple in the object row table and whether the tuple was already in the table before the call.
     * 
     * @param tuple
     * @param couldBeAdded an array of boolean with length at least 1, or null. The boolean is set to true if the tuple was already in the table before the call
     * @return the index of the tuple in the object row table
     */
    public final int addOrGet(final Object[] tuple,final boolean[] couldBeAdded) {
    	int breaker = ObjectRowTable.breaker;
    	final int hashCode=hashTuple(tuple);
        final int bucket=bucketIndex(hashCode,buckets.length);
        
        for (int node=buckets[bucket]-1;node!=-1;) {
            if (nodes[node]==hashCode && tupleStore.rowEquals(tuple, nodes[node+1],arity)) {
                if (couldBeAdded!=null)
                    couldBeAdded[0]=true;
                return nodes[node+1];
            }
            node=nodes[node+2];
            if (breaker != 0) {
            	KAON2Exception.breakCount++;
            	break;
            }
        }
        
        if (couldBeAdded!=null)
            couldBeAdded[0]=false;
        
        final int ret=tupleStore.addRow(tuple);
        buckets[bucket]=allocateNode(hashCode, ret, buckets[bucket]-1)+1;
        if (size>=resizeThreshold)
            rehash();
        return ret;
    }

    protected final void rehash() {
        int breaker = ObjectRowTable.breaker;
    	final int[] newBuckets=new int[buckets.length*2];
        
        for (int bucket=buckets.length-1;bucket>=0;--bucket) {
            for (int node=buckets[bucket]-1;node!=-1;) {
                final int nextNode=nodes[node+2];
                final int newBucket=bucketIndex(nodes[node], newBuckets.length);
                nodes[node+2]=newBuckets[newBucket]-1;
                newBuckets[newBucket]=node+1;
                node=nextNode;
                if (breaker != 0)
                	break;
            }
            if (breaker != 0)
            	break;
        }
        
        buckets=newBuckets;
        resizeThreshold=(int)(buckets.length*LOAD_FACTOR);
    }

    protected static int bucketIndex(int hashCode,int bucketCount) {
        return hashCode&(bucketCount-1);
    }
      
    protected final int hashTuple(Object[] o) {
    	int breaker = ObjectRowTable.breaker;
    	int prime = 7;
        int h=0;
        for (int i=arity-1;i>=0;--i) {
            h=prime*h+hashValue(o[i]);
            if (breaker != 0)
            	break;
        }
        h+=~(h<<9);
        h^=(h >>> 14);
        h+=(h << 4);
        h^=(h >>> 10);
        return h;
    }
    private static int hashValue (Object o) {
    	return o == null ? 0 : o.hashCode();
    }

    protected final int allocateNode(int hashCode,int key, int tupleNode) {
        final int ret=freeNode;
        final int newFreeNode=nodes[freeNode];
        if (newFreeNode==-1) {
            freeNode+=NODE_SIZE;
            if (freeNode>=nodes.length) {
                int[] newNodes=new int[((nodes.length/NODE_SIZE*NODE_SIZE/2+1)*NODE_SIZE)];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
                nodes=newNodes;
            }
            nodes[freeNode]=-1;
            if (ObjectRowTable.breaker != 0)
            	freeNode=newFreeNode;
        }
        else
            freeNode=newFreeNode;
        
        nodes[ret]=hashCode;
        nodes[ret+1]=key;
        nodes[ret+2]=tupleNode;
        ++size;
        return ret;
    }

    protected final void releaseNode(int index) {
        nodes[index]=freeNode;
        nodes[index+1]=-1;
        nodes[index+2]=-1;
        freeNode=index;
        --size;
    }
}
