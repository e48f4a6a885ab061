/*
 * Wraps an int array so it can serve as a hash-map key. The hash is fixed at construction, and
 * equality compares contents element by element.
 */
package org.semanticweb.kaon2;

public class IntArrayKey {
    /**
     * The array is stored by reference and not copied, so changing it after construction leaves
     * the cached hash stale.
     */
    public final int[] elements;
    public final int hash;
    
    public IntArrayKey(int[] elements){
        this.elements=elements;
        int hash=0;
        for(int x : this.elements){
            // This is a base-7 fold that wraps silently on overflow: {1,2,3} gives 1, then 9, then
            // 66.
            hash=hash*7+x;
            if(Config.breakFlag!=0){
                break;
            }
        }
        this.hash=hash;
    }
    
    @Override
    public boolean equals(Object obj){
        if(this==obj){
            return true;
        }
        if(!(obj instanceof IntArrayKey)){
            return false;
        }
        IntArrayKey other=(IntArrayKey)obj;
        // The cheap hash and length checks reject most unequal keys before the element loop runs.
        if(this.hash!=other.hash || this.elements.length!=other.elements.length){
            return false;
        }
        int l=this.elements.length;
        for(int x=0;x<l;x++){
            if(this.elements[x]!=other.elements[x]){
                return false;
            }
            if(Config.breakFlag!=0){
                break;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return this.hash;
    }
    
}
