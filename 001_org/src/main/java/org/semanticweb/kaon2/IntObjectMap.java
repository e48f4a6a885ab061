/*
 * Maps objects to int indices handed out by an ObjectIndex, keeping only those indices in a
 * chained hash table built from flat int arrays. The indexOf method hashes the key and walks its
 * bucket chain, comparing the key with factory.get of each stored index. On a miss, indexOrInsert
 * adds the key to the factory and prepends the new index to the chain. It doubles the bucket array
 * once size reaches the threshold. The clear method empties the table but leaves the factory
 * untouched.
 */
package org.semanticweb.kaon2;

import java.util.Arrays;

public final class IntObjectMap {
    protected static final int DEFAULT_MARK=1;
    protected static final int INITIAL_BUCKETS=128;
    protected static final int CAPACITY_LIMIT=512;
    protected static final int ENTRY_WIDTH=2;
    protected static final float LOAD_FACTOR=0.75f;

    protected final ObjectIndex factory;
    // Bucket heads hold an entry offset plus one; zero marks an empty bucket.
    protected int[] buckets;
    protected int threshold;
    // Pairs of (index, offset of the next entry in the chain or -1).
    protected int[] entries;
    protected int entriesUsed;
    protected int size;

    public IntObjectMap(ObjectIndex factory) {
        this.factory=factory;
        buckets=new int[INITIAL_BUCKETS];
        // 128 buckets times 0.75 gives a threshold of 96 entries before the first rehash.
        threshold=(int)(buckets.length*LOAD_FACTOR);
        entries=new int[CAPACITY_LIMIT*ENTRY_WIDTH];
        entriesUsed=0;
        size=0;
    }

    public void clear() {
        entriesUsed=0;
        size=0;
        Arrays.fill(buckets,0);
        size=0;
    }

    public int indexOf(Object key) {
        int mark=bucketOf(hash(key),buckets.length);
        // Subtracting one turns an empty bucket's zero into the -1 end-of-chain marker.
        int iterator=buckets[mark]-1;
        while (iterator!=-1) {
            int v=entries[iterator];
            if (equalsNullable(key,factory.get(v)))
                return v;
            iterator=entries[iterator+1];
        }
        return -1;
    }

    public int indexOrInsert(Object key) {
        int result=indexOf(key);
        if (result==-1) {
            result=factory.add(key);
            int mark=bucketOf(hash(key),buckets.length);
            // The new entry points at the old head, so it becomes first in its chain.
            int node=addEntry(result,buckets[mark]-1);
            buckets[mark]=node+1;
            if (size>=threshold) rehash();
        }
        return result;
    }

    protected void rehash() {
        int oldCount=buckets.length;
        int newCount=oldCount*2;
        int[] newBuckets=new int[newCount];
        for (int i=0;i<oldCount;i++) {
            int iterator=buckets[i]-1;
            while (iterator!=-1) {
                // Each entry's bucket is recomputed from its key under the new length, and the
                // entries are relinked in place without moving them.
                int mark=bucketOf(hash(factory.get(entries[iterator])),newCount);
                int next=entries[iterator+1];
                entries[iterator+1]=newBuckets[mark]-1;
                newBuckets[mark]=iterator+1;
                iterator=next;
            }
        }
        buckets=newBuckets;
        threshold=(int)(newCount*LOAD_FACTOR);
    }

    protected int addEntry(int element,int next) {
        if (entriesUsed>=entries.length) {
            // The array grows by about half; for example, 1024 ints become (1024/2*3/2+1)*2 = 1538
            // ints.
            int[] newEntries=new int[(entries.length/2*3/2+1)*ENTRY_WIDTH];
            System.arraycopy(entries,0,newEntries,0,entries.length);
            entries=newEntries;
        }
        int result=entriesUsed;
        entries[result]=element;
        entries[result+1]=next;
        entriesUsed+=ENTRY_WIDTH;
        ++size;
        return result;
    }

    protected static boolean equalsNullable(Object a,Object b) {
        // Two null keys count as equal.
        return a==b || (a!=null && a.equals(b));
    }

    protected static int bucketOf(int hash,int length) {
        // Masking equals modulo only for power-of-two lengths, which holds because the bucket
        // count starts at 128 and only doubles.
        return hash & (length-1);
    }

    // Spreads the bits of the hash code before masking.
    protected static int hash(Object x) {
        // A null key is hashed as if its hashCode were zero.
        int h=x==null ? 0 : x.hashCode();
        h+=~(h << 9);
        h^=(h >>> 14);
        h+=(h << 4);
        h^=(h >>> 10);
        return h;
    }

}
